/*
 * Sends messages to System.out (log and status) or System.err (log only).
 */
package com.beldelia.asemanager;

public class Debugger {

	public static void print(String message) {
		System.out.println(message);
	}
	
	public static boolean error(String message) {
		System.err.println(message);
		return false;
	}
	

}
