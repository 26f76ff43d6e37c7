package com.ralnevo.bgsmssender;

public class Tools {
	/**
	 * Returns the text with every occurrence of c removed.
	 */
	public static String removeChar(String s, char c) {
		StringBuilder r = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != c)
				r.append(s.charAt(i));
		}
		return r.toString();
	}
}
