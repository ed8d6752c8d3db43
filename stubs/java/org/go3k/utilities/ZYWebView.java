// Stand-in for the engine's web view helper (a host): it only records the activity it is given.
package org.go3k.utilities;

import android.app.Activity;

public class ZYWebView {
	public static void setActivity(Activity activity) {
		System.out.println("ZYWebView.setActivity " + activity.getClass().getSimpleName());
	}
}
