package com.telvozo.pos.forms;

import com.telvozo.basic.BasicException;

/**
 * The running program, as its windows see it.
 */
public interface AppView {

	/**
	 * Takes a fully qualified class name and returns an instance of it.
	 */
	Object getBean(String className) throws BasicException;
}
