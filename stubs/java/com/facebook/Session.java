// Stand-in for the Facebook SDK's login session (a host): one active session, never logged in.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {
	private static Session activeSession;

	/** The SDK's callback for session state changes; nothing here calls it. */
	public interface StatusCallback {
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		System.out.println("Session.onActivityResult " + requestCode + " " + resultCode);
		// Always false, where the SDK answers true for a login result it handles.
		return false;
	}
}
