// Stand-in for the GameAnalytics SDK (a host): prints each call it gets.
package com.gameanalytics.android;

import android.content.Context;

public class GameAnalytics {
	public static void initialise(Context context, String secretKey, String gameKey) {
		System.out.println("GameAnalytics.initialise " + gameKey);
	}

	public static void startSession(Context context) {
		System.out.println("GameAnalytics.startSession");
	}

	public static void stopSession() {
		System.out.println("GameAnalytics.stopSession");
	}

	public static void logUnhandledExceptions() {
		// No handler for uncaught exceptions is installed, unlike the SDK.
		System.out.println("GameAnalytics.logUnhandledExceptions");
	}
}
