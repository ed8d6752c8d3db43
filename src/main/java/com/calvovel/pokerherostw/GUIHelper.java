/*
 * Gives native game code static calls to toggle the keep-screen-on window flag and to block for a
 * time. They act on the activity stored by init, which DevilPoker.onCreate calls before any of
 * them may be used.
 */
package com.calvovel.pokerherostw;

import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

public class GUIHelper {
	private static DevilPoker devilPoker;
	
	public static void init( DevilPoker _activity )
	{
		devilPoker = _activity;
	}
	
	public static void enableAlwaysScreenOn()
	{
		try
		{
			devilPoker.runOnUiThread (new Runnable() {
				public void run() {
					devilPoker.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
		catch(Exception err)
		{
			Log.d("err", "err : "+err);
		}
	}
	
	public static void disableAlwaysScreenOn()
	{
		try
		{
			devilPoker.runOnUiThread (new Runnable() {
				public void run() {
					devilPoker.getWindow().clearFlags(  
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  
					);
				}
			});
		}
		catch(Exception err)
		{
			Log.d("err", "err : "+err);
		}
	}
	
	public static void sleepForTime( float _t )
	{
		Log.d("sleep for time", "with _t : " + _t);
		// Converts seconds to milliseconds, e.g. 0.25 becomes 250, and blocks the calling thread
		// for that long.
		SystemClock.sleep((long)(1000.0f*_t));
	}
}
