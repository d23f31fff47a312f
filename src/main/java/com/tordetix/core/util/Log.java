/*
 * Sends each debug message to standard output and to GameMIDlet.addLog.
 */
package com.tordetix.core.util;

/**
 * Debug log: to the console and to the MIDlet's on-screen log (shown in debug mode).
 */
public class Log {
	public static void debug(String msg) {
		System.out.println(msg);
		com.tordetix.core.entry.GameMIDlet.addLog(msg);
	}
}
