package com.telvozo.pos.util;

/**
 * Writes a labelled value on the console.
 */
public class ProLogger {

    public static void log(String label, Object value) {
        // The label is printed right before the value with no separator. A null value prints
        // "null".
        System.out.println(label + value);
    }
}
