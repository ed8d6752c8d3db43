/*
 * Wraps android.util.Log so that each level forwards only while LOG is true; the billing code in
 * this package logs through it.
 */
package com.calvovel.pokerherostw;

public class Log {

	/**
	 * With this constant false, every method returns without logging.
	 */
	static final boolean LOG = false;

	public static void i(String tag, String string) {
		if (LOG)
			android.util.Log.i(tag, string);
	}

	public static void e(String tag, String string) {
		if (LOG)
			android.util.Log.e(tag, string);
	}

	public static void d(String tag, String string) {
		if (LOG)
			android.util.Log.d(tag, string);
	}

	public static void v(String tag, String string) {
		if (LOG)
			android.util.Log.v(tag, string);
	}

	public static void w(String tag, String string) {
		if (LOG)
			android.util.Log.w(tag, string);
	}
}
