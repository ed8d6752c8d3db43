/*
 * Turns pushed GCM messages and scheduled local alarms into status-bar notifications that reopen
 * the game. Receiver forwards each broadcast intent unchanged to this IntentService, whose
 * onHandleIntent runs on the service's worker thread and passes any message text to notify.
 * LocalNotificationReceiver calls notify directly. The activity that a tap opens is read from the
 * static gameActivity at the moment notify runs, so it is whichever activity last called init, or
 * DevilPoker before any call.
 */
package com.calvovel.pokerherostw;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows each GCM message's "message" as a notification that opens the game. Receiver, declared in
 * the manifest, hands the GCM broadcasts to it.
 */
public class GcmIntentService extends IntentService {
	static final String PUSH_TAG = "gcm";

	/** The activity that a notification opens; the game sets itself here when it starts. */
	static Class<? extends Activity> gameActivity = DevilPoker.class;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	public static void init(Activity activity) {
		gameActivity = activity.getClass();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String message = intent.getStringExtra(DevilPoker.EXTRA_MESSAGE);
		// An intent without the message extra posts nothing.
		if (message != null) {
			// Every push uses tag PUSH_TAG and id 0, so a newer push replaces the one still
			// showing instead of stacking beside it.
			notify(this, PUSH_TAG, 0, message);
		}
	}

	/**
	 * Posts message under tag and id, with the app's name and icon; tapping it opens the game.
	 */
	static void notify(Context context, String tag, int id, String message) {
		// FLAG_ACTIVITY_NEW_TASK is needed because context is often a service or receiver context,
		// not an activity, and starting an activity from one requires a new task.
		Intent open = new Intent(context, gameActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The PendingIntent request code is id, so notifications with different ids keep separate
		// content intents; setAutoCancel removes the notification once it is tapped.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setContentIntent(PendingIntent.getActivity(context, id, open, 0))
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationManager keys a notification by tag and id together, so a null tag, as
		// LocalNotificationReceiver passes, never collides with the gcm-tagged pushes even at id
		// 0.
		manager.notify(tag, id, notification);
	}

	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// setClass retargets the received broadcast intent itself, so its extras, including
			// the message, reach onHandleIntent as they arrived.
			context.startService(intent.setClass(context, GcmIntentService.class));
		}
	}
}
