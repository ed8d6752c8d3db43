// Stand-in for the KTPlay SDK (a host): prints each call it gets.
package com.ktplay.open;

import android.app.Activity;

public class KTPlay {
	public static void startWithAppKey(Activity activity, String appKey, String appSecret) {
		System.out.println("KTPlay.startWithAppKey " + appKey);
	}

	public static void onPause(Activity activity) {
		System.out.println("KTPlay.onPause");
	}

	public static void onResume(Activity activity) {
		System.out.println("KTPlay.onResume");
	}
}
