// Stand-in for the C++ game (a host), its part in DevilPoker: the native callback that takes the
// push registration id. It prints each call and keeps the ids for tests to read, which clear them.
package com.calvovel.pokerherostw;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DevilPoker.class)
public class ShadowDevilPoker extends ShadowActivity {
	public static final List<String> regIds = new ArrayList<String>();

	@Implementation
	protected static void googleRegIdCallback(String regId) {
		System.out.println("native googleRegIdCallback " + regId);
		regIds.add(regId);
	}
}
