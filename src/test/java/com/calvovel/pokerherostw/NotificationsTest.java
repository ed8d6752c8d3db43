/*
 * Robolectric tests for the game's notifications: push registration through the GCM stub, a GCM
 * broadcast shown by GcmIntentService, and local notifications kept in AlarmManager. Each test
 * calls start() first. It then drives DevilPoker's static methods and reads back the "PokerHero"
 * preferences, ShadowDevilPoker.regIds, the printed log and the shadow alarm and notification
 * managers.
 */
package com.calvovel.pokerherostw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

public class NotificationsTest extends GameCase {
	SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the tests read registration_id and appVersion from here.
		return app.getSharedPreferences("PokerHero", 0);
	}

	String shownText(Notification notification) {
		return shadowOf(notification).getContentText().toString();
	}

	@Test
	public void registerPushNotificationRegistersOnceAndHandsOnTheStoredId() throws Exception {
		start();
		DevilPoker.registerPushNotification();
		// Polls for the stored id before reading it.
		await(() -> prefs().contains("registration_id"));
		String regId = prefs().getString("registration_id", null);
		assertEquals(1, prefs().getInt("appVersion", 0));
		DevilPoker.registerPushNotification();
		assertEquals(List.of(regId, regId), ShadowDevilPoker.regIds);
		// Splitting on the register line gives one piece more than there are matches, so one call
		// gives 2 pieces and a count of 1; that shows the second call reused the stored id.
		assertEquals(1, printed().split("GoogleCloudMessaging.register").length - 1);
	}

	@Test
	public void aStoredIdFromAnotherVersionRegistersAgain() throws Exception {
		// Seeded before start(): an id saved under version 0, which must be replaced.
		prefs().edit().putString("registration_id", "old").putInt("appVersion", 0).commit();
		start();
		DevilPoker.registerPushNotification();
		await(() -> !ShadowDevilPoker.regIds.isEmpty());
		// Stub ids are package:sender:uuid, so a fresh one is never "old".
		assertNotEquals("old", ShadowDevilPoker.regIds.get(0));
	}

	@Test
	public void withoutPlayServicesNothingIsRegistered() {
		// With this package gone, the Play services check reports SERVICE_MISSING.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		DevilPoker devilPoker = start();
		DevilPoker.registerPushNotification();
		assertNull(devilPoker.gcm);
	}

	@Test
	public void aGcmMessageIsShownAsANotificationThatOpensTheGame() {
		start();
		// Drops services started at launch, so the next one comes from the broadcast.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Your chips are waiting"));
		// Delivers the queued broadcast so its receiver runs before the check.
		shadowOf(Looper.getMainLooper()).idle();
		Intent message = shadowOf(app).getNextStartedService();
		// Robolectric does not run started services, so the captured intent is handled here by
		// hand.
		Robolectric.buildIntentService(GcmIntentService.class, message).handleIntent();
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Your chips are waiting", shownText(notification));
		assertEquals(DevilPoker.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void localNotificationIsScheduledShownCanceledAndCleared() throws Exception {
		start();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		DevilPoker.showLocalNotification("Your daily chips are ready", 60, 7);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 60 seconds is expected as 60000 ms from now, within 1000 ms.
		assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime, 1000);
		alarms.fireAlarm(alarm);
		// Lets the fired alarm's receiver post notification 7.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your daily chips are ready", shownText(shadowOf(notifications).getNotification(7)));

		DevilPoker.showLocalNotification("Later", 60, 8);
		DevilPoker.cancelLocalNotification(8);
		// Cancelling id 8 before it fires leaves no alarm scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// clearLocalNotification is private and static, so it is called by reflection with a null
		// receiver.
		Method clear = DevilPoker.class.getDeclaredMethod("clearLocalNotification");
		clear.setAccessible(true);
		clear.invoke(null);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aRescheduledLocalNotificationShowsItsNewMessage() {
		start();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		DevilPoker.showLocalNotification("Your daily chips are ready", 60, 7);
		DevilPoker.showLocalNotification("Your weekly bonus is ready", 120, 7);
		// Both calls use id 7, so the first alarm to fire must carry the newer message.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your weekly bonus is ready",
				shownText(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7)));
	}
}
