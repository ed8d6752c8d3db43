/*
 * Runs the game through create, start and resume, prints its version, build number and the path of
 * the copied CA bundle, then takes the activity down through pause, stop and destroy so the
 * billing binding is released.
 */
package com.calvovel.pokerherostw;

import java.io.File;

import org.junit.Test;

/**
 * Starts the game on a Robolectric device: mvn -q test -Dtest=DevilPokerLaunch
 */
public class DevilPokerLaunch extends GameCase {
	@Test
	public void launch() {
		DevilPoker devilPoker = start();
		System.out.println("version " + DevilPoker.getVersion() + ", build " + DevilPoker.getBuildNumber());
		System.out.println("CA bundle at " + new File(devilPoker.getDir("data", 0), "ca-bundle.crt"));
		game.pause().stop().destroy();
	}
}
