package com.telvozo.pos.util;

/**
 * The HTML body of a mail: a title, then a text and a footer where they are not null.
 */
public class HTMLBuilder {

	private final String title;
	private final String text;
	private final String footer;

	public HTMLBuilder(String title, String text, String footer) {
		this.title = title;
		this.text = text;
		this.footer = footer;
	}

	@Override
	public String toString() {
		// Values go in as given, so any markup in them is kept. A null title shows as "null".
		return "<html><body><h2>" + title + "</h2>" + (text == null ? "" : "<p>" + text + "</p>")
				+ (footer == null ? "" : "<p><small>" + footer + "</small></p>") + "</body></html>";
	}
}
