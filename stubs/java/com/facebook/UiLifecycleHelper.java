// Stand-in for the Facebook SDK's lifecycle helper (a host): onCreate keeps the active session or
// makes one; the other calls are printed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity activity;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
		System.out.println("UiLifecycleHelper.onCreate " + savedInstanceState);
	}

	public void onResume() {
		System.out.println("UiLifecycleHelper.onResume");
	}

	public void onPause() {
		System.out.println("UiLifecycleHelper.onPause");
	}

	public void onSaveInstanceState(Bundle outState) {
		System.out.println("UiLifecycleHelper.onSaveInstanceState");
	}

	public void onDestroy() {
		System.out.println("UiLifecycleHelper.onDestroy");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is only printed, not passed to the active session as the SDK's helper does.
		System.out.println("UiLifecycleHelper.onActivityResult " + requestCode + " " + resultCode);
	}
}
