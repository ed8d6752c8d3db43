/*
 * Receives an alarm broadcast and posts its message through GcmIntentService.notify with no tag,
 * so tapping it opens the game like a push does.
 */
package com.calvovel.pokerherostw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires for the alarms that DevilPoker.showLocalNotification sets: posts the alarm's "message"
 * under its "notification_id".
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing notification_id falls back to 0, the id pushes use, but the null tag keeps the
		// two apart in NotificationManager.
		GcmIntentService.notify(context, null, intent.getIntExtra("notification_id", 0), intent.getStringExtra("message"));
	}
}
