/*
 * The base for the game's Robolectric tests. Before each test it resets the static state tests
 * share, installs a Play services package and routes binds of the billing action to a PlayStore
 * object whose products and owned maps tests fill. It also tees System.out, so tests can search
 * everything printed. start drives a DevilPoker activity to resumed and runs pending main-looper
 * work; await polls for results that come from background threads.
 */
package com.calvovel.pokerherostw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the device's part: Play services installed, the Play Store's billing service bound, and
 * what the stand-ins print kept for the test to read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
	/**
	 * Must match the intent IabHelper.startSetup builds, or its bind doesn't reach store.
	 */
	static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	final Application app = RuntimeEnvironment.getApplication();
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	PrintStream console;
	PlayStore store;
	ActivityController<DevilPoker> game;

	@Before
	public void prepareDevice() {
		// These static collections outlive a single test, so they are emptied first to keep tests
		// independent.
		ShadowDevilPoker.regIds.clear();
		ShadowInAppBillingManager.transactions.clear();
		ShadowInAppBillingManager.validations.clear();
		InAppBillingManager.sharedManager().getTranscationDict().clear();
		// Clearing the session lets tests check that launch creates a new active one.
		Session.setActiveSession(null);
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		store = new PlayStore(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BILLING_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		console = System.out;
		// Each byte goes both to the real console and into printed; the true argument turns on
		// autoflush.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
	}

	@After
	public void restore() {
		System.setOut(console);
		// Sets the static billing setup flag back to true, so a test that changed it can't affect
		// the next.
		InAppBillingManager.setIsIABSetupSuccess(true);
	}

	DevilPoker start() {
		game = Robolectric.buildActivity(DevilPoker.class).create().start().resume();
		// Runs queued main-thread work, such as the billing service connection callback, before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return game.get();
	}

	String printed() {
		return printed.toString();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, so a wait fails after about 5 seconds; each round
		// idles the main looper, so results posted through a Handler are delivered.
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 500) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
