package com.telvozo.pos.notify;

/**
 * The corner of the screen where a notification shows.
 */
public enum NPosition {

	/**
	 * NotifyWindow places every notification bottom right, whatever value is given.
	 */
	BOTTOM_RIGHT
}
