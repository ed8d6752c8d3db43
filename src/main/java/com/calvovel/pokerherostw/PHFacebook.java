/*
 * A static wrapper that forwards each activity lifecycle callback to one shared Facebook
 * UiLifecycleHelper. Every method but init reads the static uiHelper, so init must run first or
 * they throw NullPointerException. A second init replaces the helper with one tied to the new
 * activity.
 */
package com.calvovel.pokerherostw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.UiLifecycleHelper;

/**
 * Keeps the game's Facebook session through the activity's lifecycle. init runs in
 * DevilPoker.onCreate; after it an active Session exists.
 */
public class PHFacebook {
	private static UiLifecycleHelper uiHelper;

	public static void init(Activity activity, Bundle savedInstanceState) {
		uiHelper = new UiLifecycleHelper(activity, null);
		uiHelper.onCreate(savedInstanceState);
	}

	public static void onResume() {
		uiHelper.onResume();
	}

	public static void onPause() {
		uiHelper.onPause();
	}

	public static void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}

	public static void onDestroy() {
		uiHelper.onDestroy();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
}
