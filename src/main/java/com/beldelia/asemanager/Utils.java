package com.beldelia.asemanager;

public class Utils {

	/**
	 * Returns 0 when the text is no number, an empty text too.
	 */
	public static int toInt(String text) {
		try{
			return Integer.parseInt(text);
		}catch(NumberFormatException e){
			return 0;
		}
	}
}
