package com.telvozo.pos.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends to the program's log file, pos.log in the working folder.
 */
public class LogToFile {

	public static void log(String level, String message, Throwable ex) {
		// The file is opened in append mode on every call. If it can't be written, the error goes
		// to the console instead.
		try (PrintWriter out = new PrintWriter(new FileWriter("pos.log", true))) {
			out.println(new Date() + " " + level + " " + message);
			if (ex != null) {
				ex.printStackTrace(out);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
