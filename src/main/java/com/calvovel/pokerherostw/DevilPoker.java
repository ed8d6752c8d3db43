/*
 * Hosts the Cocos2d-x game activity and connects it to Android services. onCreate starts the
 * third-party SDKs, builds an overlay layout for the banner ad, copies a CA certificate bundle
 * from assets into private storage once, and checks for Google Play Services. Static methods reach
 * the live activity through the static me reference that onCreate sets, so none of them may run
 * before onCreate. They show or hide the banner, read version data, register for push messages and
 * schedule local notifications. Push registration reuses an ID cached in shared preferences for
 * the current version code, or fetches one from GCM in the background, and passes it to native
 * code either way.
 */
package com.calvovel.pokerherostw;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.gameanalytics.android.GameAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ktplay.open.KTPlay;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.go3k.utilities.ZYWebView;

public class DevilPoker extends Cocos2dxActivity {
	static final String TAG = "DevilPoker";
	public String GAME_KEY = "YOUR_GAMEANALYTICS_GAME_KEY";
	public String SECRET_KEY = "YOUR_GAMEANALYTICS_SECRET_KEY";

	/**
	 * Set in onCreate and dereferenced by every static method, so calling any of them earlier
	 * throws NullPointerException.
	 */
	private static DevilPoker me = null;
	/**
	 * Created and loaded once in onCreate; showBannerAds and removeBannerAds only attach it to or
	 * detach it from adsRelativeLayout.
	 */
	private static AdView adView = null;
	private static RelativeLayout adsRelativeLayout = null;
	GoogleCloudMessaging gcm;
	String regid;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String EXTRA_MESSAGE = "message";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	Context context;
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	boolean isKeepAlwaysScreenOn;

	static {
		// Native libraries load when the class is initialized, before any instance exists, so
		// native methods such as googleRegIdCallback are available once the activity runs; the
		// game library is loaded last.
		System.loadLibrary("KTPlay");
		System.loadLibrary("KTFriendship");
		System.loadLibrary("KTAccountmanager");
		System.loadLibrary("KTLeaderboard");
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// me must be set before the SDK and helper calls below, because those hand the activity on
		// and the static methods use it.
		me = this;
		context = getApplicationContext();

		// KTPlay
		KTPlay.startWithAppKey(me, "YOUR_KTPLAY_APP_KEY",
				"YOUR_KTPLAY_APP_SECRET");

		// Game Analytics
		GameAnalytics.initialise(this, SECRET_KEY, GAME_KEY);
		GameAnalytics.startSession(this);
		GameAnalytics.logUnhandledExceptions();//catch unhandle exceptions

		// Google Analytics
		Tracker t;
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		t = analytics.newTracker("YOUR_GA_TRACKING_ID");

		t.send(new HitBuilders.EventBuilder()
				.setCategory("Page")
				.setAction("startgame")
				.setLabel("")
				.build());

		// Admob
	  	      adView = new AdView(me);
             adView.setAdSize(AdSize.BANNER);
             adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
             // This layout fills the window on top of the game view; it stays empty until
             // showBannerAds adds the banner with bottom-center rules.
             adsRelativeLayout = new RelativeLayout(this);
             AdRequest adRequest = new AdRequest.Builder().build();
             // The ad is requested here even though it is not visible until showBannerAds attaches
             // the view.
             adView.loadAd(adRequest);
             
             RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                                           RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
             me.addContentView(adsRelativeLayout, layoutParams);
             InAppBillingManager.sharedManager().startUp(this);

		// The helpers keep this activity for their own static calls, so these init calls must
		// happen before native code uses them.
		PHFacebook.init(this, savedInstanceState);
		GUIHelper.init(this);

		GcmIntentService.init(this);

		// set up webview
		ZYWebView.setActivity(this);

		isKeepAlwaysScreenOn = false;
		//check cert
		OutputStream writer = null;
		InputStream reader = null;
		File crtFile = null;
		try {
			AssetManager assetManager = getAssets();
			String strOutFile = "data";
			File outFile = getDir(strOutFile, MODE_PRIVATE);
			crtFile = new File(outFile, "ca-bundle.crt");
			// An existing file is taken as complete and is not compared with the asset; the catch
			// below deletes a partial copy so this check stays meaningful on the next launch.
			if (crtFile.exists()) {
				Log.d("cocos2d-x", "crt found");
			} else {
				// Opening the FileOutputStream already creates the file, so createNewFile below
				// returns false and changes nothing.
				writer = new FileOutputStream(crtFile);
				reader = assetManager.open("Common/ca-bundle.crt");
				crtFile.createNewFile();
				byte[] buffer = new byte[1024];
				int size = 0;
				// Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte asset
				// is written as 1024, 1024 and 452 bytes.
				while ((size = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, size);
				}
				Log.d("cocos2d-x", "write crt completed");
			}
		} catch (IOException e) {
			Log.d("cocos2d-x", "Failed to create data cert!");
			// A partial copy is removed so that the next launch copies the bundle again.
			crtFile.delete();
		} finally {
			// Both streams are closed whether or not the copy failed; close ignores null, which
			// covers the found case where neither stream was opened.
			close(reader);
			close(writer);
		}

		// GCM
		checkPlayServices();
	}
	/**
	 * Closes without throwing: null is ignored and a close failure is only logged, so cleanup in a
	 * finally block cannot replace an earlier exception.
	 */
	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.d("cocos2d-x", "Failed to close closeable.");
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Pauses KTPlay and Facebook and ends the analytics session; onResume reverses each step and
	 * also checks Play Services again.
	 */
	protected void onPause() {
		super.onPause();

		KTPlay.onPause(DevilPoker.this);
		PHFacebook.onPause();
		GameAnalytics.stopSession();
	}

	protected void onResume() {
		super.onResume();

		KTPlay.onResume(DevilPoker.this);
		// This may show the resolution dialog, or finish the activity, on every resume until Play
		// Services are available.
		checkPlayServices();
		PHFacebook.onResume();
		GameAnalytics.startSession(this);
		AppEventsLogger.activateApp(context,"YOUR_FACEBOOK_APP_ID");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		PHFacebook.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		PHFacebook.onDestroy();
		InAppBillingManager.sharedManager().dispose();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded to the active Facebook session, then PHFacebook, then the
		// billing helper, in that order.
		Session session = Session.getActiveSession();
		session.onActivityResult(this, requestCode, resultCode, data);

		PHFacebook.onActivityResult(requestCode, resultCode, data);

		InAppBillingManager.sharedManager().getHelper()
        .handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the versionName, or an empty string if the package lookup fails.
	 */
	public static String getVersion() {
		String version = "";
		try {
			PackageInfo pInfo = me.getPackageManager().getPackageInfo(
				me.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Must alternate with removeBannerAds, because Android rejects adding a view that already has
	 * a parent; the work is posted to the UI thread since the caller may be on another thread.
	 */
	private static void showBannerAds() {
		Log.d(TAG, "showBannerAds");
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				adsRelativeLayout.addView(adView, params);
			}
		});
	}

	private static void removeBannerAds() {
		Log.d(TAG, "removeBannerAds");
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adsRelativeLayout.removeView(adView);
			}
			});
	}

	/**
	 * Returns the versionCode as a string, or "0" if the package lookup fails.
	 */
	public static String getBuildNumber() {
		int versionCode = 0;
		try {
			PackageInfo pInfo = me.getPackageManager().getPackageInfo(
				me.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return Integer.toString(versionCode);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Both failure branches return false, whether a dialog was shown or the activity is
		// finishing; only SUCCESS returns true.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
					PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("checkPlayServices", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// The MIN_VALUE default above means an ID saved without a version never matches; for
		// example, a current code of 12 against MIN_VALUE returns empty and forces a new
		// registration.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// Both the registration ID and the version code it was saved under live in this PokerHero
		// preferences file.
		return getSharedPreferences("PokerHero", Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// The version code is used rather than the name, so any new build with a higher code
			// invalidates the cached ID.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// gcm.register blocks on the network, so it runs in doInBackground; onPostExecute only
		// logs the result or error text on the UI thread.
		new AsyncTask<Object, Void, String>() {
			protected void onPostExecute(String msg) {
				Log.d(TAG, msg);
			}

			@Override
			protected String doInBackground(Object... arg0) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					Log.d("registerInBackground", "try");
					// If this throws IOException, neither the native callback nor storage happens,
					// so the next registerPushNotification call tries again.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					Log.d("registerInBackground", "regid: " + regid);
					// Hand the registration ID to the native game code.
					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		Log.d("sendRegistrationIdToBackend", "reg id: " + regid);
		// Passes the ID to native game code; when reached from registerInBackground this runs on
		// the background thread, not the UI thread.
		DevilPoker.googleRegIdCallback(regid);
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because the caller is the
		// background task.
		editor.commit();
	}

	private static native void googleRegIdCallback(String regId);

	/**
	 * Entry point for the game: when Play Services are available it either reuses the cached ID
	 * for this version or registers anew, and both paths end in googleRegIdCallback; otherwise
	 * nothing is sent.
	 */
	public static void registerPushNotification() {
		Log.d("registerPushNotification", "registerPushNotification()");
		if (me.checkPlayServices()) {
			Log.d("onCreate", "checkPlayServices SUCCESS");
			me.gcm = GoogleCloudMessaging.getInstance(me);
			me.regid = me.getRegistrationId(me.context);

			if (me.regid.isEmpty()) {
				me.registerInBackground();
			} else {
				me.sendRegistrationIdToBackend();
			}
		}
	}

	private final static String GOOGLE = "com.google";
	public String getAccount() {
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(GOOGLE);
		// Returns the name of the first Google account, or null when the device has none.
		return accounts.length == 0 ? null : accounts[0].name;
	}

	// for notification
	public static void sartActivity(Intent pushAuthIntent)
	{
		me.startActivity(pushAuthIntent);
	}

	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * interval is in seconds; multiplying by 1000L keeps the math in long so large intervals
	 * cannot overflow int, e.g. 3600 becomes 3,600,000 ms from now, and RTC_WAKEUP wakes the
	 * device at that time.
	 */
	public static void showLocalNotification(String message, int interval,int notificationId){
		Log.v(TAG, "showLocalNotification with interval "+interval + ", Message:"+message);
		AlarmManager am = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
		// FLAG_UPDATE_CURRENT replaces the message extra of an existing alarm with the same
		// notificationId, so rescheduling an ID leaves one alarm with the newest text.
		PendingIntent sender = getPendingIntent(message,notificationId,PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval*1000L, sender);
		Log.d(TAG, "Local Notification Schelled");
	}

	public static void cancelLocalNotification(int notificationId){
		Log.d(TAG, "cancelLocalNotification");
		// The rebuilt intent matches the scheduled one by action, receiver and request code;
		// extras play no part in PendingIntent matching, so the null message still finds the
		// alarm.
		PendingIntent sender = getPendingIntent(null,notificationId,0);
		AlarmManager am = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// The PendingIntent itself is cancelled as well, so it can no longer be sent.
		sender.cancel();
	}

	private static PendingIntent getPendingIntent(String message, int notificationId,int flags) {
		Intent i = new Intent(me.getApplicationContext(),LocalNotificationReceiver.class);
		i.setAction("com.calvovel.pokerherostw.LocalNotification.ACTION_SEND");
		i.putExtra("notification_id",notificationId);
		i.putExtra("message",message);
		// notificationId doubles as the request code, which keeps alarms with different IDs
		// separate.
		return PendingIntent.getBroadcast(me,notificationId,i, flags);
	}

	/**
	 * Removes all notifications this app has already posted; scheduled alarms stay in place.
	 */
	private static void clearLocalNotification(){
		NotificationManager mNotificationManager = (NotificationManager)me.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}
}
