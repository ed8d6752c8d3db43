// Stand-in for the Facebook SDK's app events (a host): prints each activation.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context, String applicationId) {
		// Nothing is sent to Facebook, unlike the SDK.
		System.out.println("AppEventsLogger.activateApp " + applicationId);
	}
}
