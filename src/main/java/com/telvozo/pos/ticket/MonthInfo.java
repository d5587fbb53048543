package com.telvozo.pos.ticket;

/**
 * A month of the year, 1 for January, shown by its name.
 */
public class MonthInfo {

	private final int id;
	private final String name;

	public MonthInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	/**
	 * The name is what a list of months shows.
	 */
	@Override
	public String toString() {
		return name;
	}
}
