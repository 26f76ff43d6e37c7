/*
 * Holds the log tag that MtelSendSMSForm passes to Log.d.
 */
package com.ralnevo.bgsmssender;

public class MyLog {
	public final static String DEBUGTAG = "DEBUGTAG";
	
	public static void d(String msg) {
	}
	
	public static void e(String codeSection, Exception e) {
	}
}
