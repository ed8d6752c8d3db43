/*
 * Checks DevilPoker's start-up, lifecycle forwarding and helper methods against what the device
 * set up in GameCase records: lines printed by the SDK calls, bound and unbound services, the
 * Facebook session, the CA bundle copied out of the assets, dialogs, views, window flags and
 * started activities. Each test starts a fresh activity through start(). Private static methods
 * are reached through reflection.
 */
package com.calvovel.pokerherostw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.facebook.Session;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DevilPokerTest extends GameCase {
	/**
	 * The copy target in the app's private data directory; the tests compare it with the asset
	 * Common/ca-bundle.crt.
	 */
	File caBundle() {
		return new File(app.getDir("data", 0), "ca-bundle.crt");
	}

	@Test
	public void launchStartsTheSdksBillingFacebookAndCopiesTheCaBundle() throws Exception {
		start();
		assertTrue(printed().contains("KTPlay.startWithAppKey"));
		assertTrue(printed().contains("GameAnalytics.initialise"));
		assertTrue(printed().contains("action=startgame"));
		assertTrue(printed().contains("AdView.loadAd"));
		// Exactly one connection means the billing setup bound the Play Store service once.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertNotNull(Session.getActiveSession());
		try (InputStream asset = app.getAssets().open("Common/ca-bundle.crt")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(caBundle().toPath()));
		}
		// No dialog is expected, because GameCase installs com.google.android.gms before each
		// test.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void launchLeavesAnExistingCaBundleAlone() throws Exception {
		// Written before start so that the launch finds a file already there.
		Files.write(caBundle().toPath(), "kept".getBytes());
		start();
		assertEquals("kept", new String(Files.readAllBytes(caBundle().toPath())));
	}

	/**
	 * Returning the system AssetManager hides the app's own assets, so opening the CA bundle asset
	 * fails during create.
	 */
	public static class WithoutAssets extends DevilPoker {
		@Override
		public AssetManager getAssets() {
			return AssetManager.getSystem();
		}
	}

	@Test
	public void aFailedCopyLeavesNoCaBundleSoTheNextLaunchCopiesIt() {
		// Only create runs; the test expects the failed copy to leave no partial file behind, so a
		// later launch tries again.
		Robolectric.buildActivity(WithoutAssets.class).create();
		assertFalse(caBundle().exists());
	}

	@Test
	public void launchWithoutPlayServicesShowsTheErrorDialog() {
		// Removes the package GameCase installed, so the Play services check fails.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		start();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void lifecycleIsHandedOnAndDestroyDisposesBilling() {
		start();
		game.pause();
		// The printed order is asserted, so reordering the calls in the pause handler breaks this
		// test.
		assertTrue(printed().contains("KTPlay.onPause\nUiLifecycleHelper.onPause\nGameAnalytics.stopSession"));
		game.resume();
		assertTrue(printed().contains("KTPlay.onResume\nUiLifecycleHelper.onResume\nGameAnalytics.startSession\nAppEventsLogger.activateApp"));
		game.saveInstanceState(new Bundle());
		assertTrue(printed().contains("UiLifecycleHelper.onSaveInstanceState"));
		game.pause().stop().destroy();
		assertTrue(printed().contains("UiLifecycleHelper.onDestroy"));
		// Destroy must drop the manager's billing helper and unbind the one connection bound at
		// launch.
		assertNull(InAppBillingManager.sharedManager().getHelper());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void versionAndBuildNumberComeFromTheManifest() {
		start();
		assertEquals("1.0", DevilPoker.getVersion());
		assertEquals("1", DevilPoker.getBuildNumber());
	}

	@Test
	public void bannerIsShownAtTheBottomOfTheOverlayAndRemoved() throws Exception {
		start();
		// Reached through reflection because the method isn't public; invoke gets a null target
		// since it is static.
		Method show = DevilPoker.class.getDeclaredMethod("showBannerAds");
		show.setAccessible(true);
		show.invoke(null);
		ViewGroup overlay = (ViewGroup) game.get().findViewById(android.R.id.content);
		// The banner container is expected to be the last child added to the content view.
		RelativeLayout ads = (RelativeLayout) overlay.getChildAt(overlay.getChildCount() - 1);
		View banner = ads.getChildAt(0);
		assertEquals("AdView", banner.getClass().getSimpleName());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		// RelativeLayout.TRUE in the ALIGN_PARENT_BOTTOM slot means the rule is set.
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		Method remove = DevilPoker.class.getDeclaredMethod("removeBannerAds");
		remove.setAccessible(true);
		remove.invoke(null);
		assertEquals(0, ads.getChildCount());
	}

	@Test
	public void screenStaysOnUntilDisabledAndSleepBlocks() {
		DevilPoker devilPoker = start();
		GUIHelper.enableAlwaysScreenOn();
		assertTrue((devilPoker.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		GUIHelper.disableAlwaysScreenOn();
		assertFalse((devilPoker.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		long before = SystemClock.uptimeMillis();
		GUIHelper.sleepForTime(0.25f);
		// Under Robolectric's simulated clock the uptime moves only as the code sleeps, so 0.25 s
		// must show up as exactly 250 ms.
		assertEquals(250, SystemClock.uptimeMillis() - before);
	}

	@Test
	public void accountIsTheFirstGoogleAccountOrNull() {
		DevilPoker devilPoker = start();
		// With no accounts on the device the result is null.
		assertNull(devilPoker.getAccount());
		// An account of type com.google is added, after which its name is expected back.
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		assertEquals("player@example.com", devilPoker.getAccount());
	}

	@Test
	public void sartActivityStartsTheIntent() {
		DevilPoker devilPoker = start();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
		DevilPoker.sartActivity(intent);
		// assertSame requires the very Intent object passed in to be the one started.
		assertSame(intent, shadowOf(devilPoker).getNextStartedActivity());
	}
}
