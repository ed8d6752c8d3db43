// Stand-in for Google Cloud Messaging (a host): registering hands out a new id made from the
// package and sender id, without a server.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		// Only the first sender id is used, and no IOException is ever thrown here.
		String regId = context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
		System.out.println("GoogleCloudMessaging.register " + regId);
		return regId;
	}
}
