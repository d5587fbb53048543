package com.telvozo.basic;

/**
 * A failure of the data, mail or bean layers, wrapping its cause.
 */
public class BasicException extends Exception {

	public BasicException(Throwable cause) {
		// The message becomes the cause's toString, which is what the log shows.
		super(cause);
	}
}
