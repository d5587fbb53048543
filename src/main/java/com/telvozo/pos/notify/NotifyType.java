package com.telvozo.pos.notify;

import java.awt.Color;

/**
 * What a notification tells, and its colour.
 */
public enum NotifyType {

	SUCCESS_NOTIFICATION(new Color(42, 187, 155)),
	ERROR_NOTIFICATION(new Color(214, 69, 65));

	/**
	 * Background of the message. The text is drawn white over it.
	 */
	final Color color;

	NotifyType(Color color) {
		this.color = color;
	}
}
