// Stand-in for the Play Store's billing service (a host): a product listing and the owned
// purchases, both empty until a run fills them. It answers unpaid: only what a run put in is
// owned, and the buy screen answers canceled.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {
	/** The listing: sku to the store's JSON of its details. */
	public final Map<String, String> products = new LinkedHashMap<String, String>();
	/** Owned purchases: sku to its purchase JSON and signature. */
	public final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private final Context context;

	public PlayStore(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		// apiVersion and type are ignored, so every sku is looked up in the one listing whatever
		// its type.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		System.out.println("PlayStore.getBuyIntent " + sku);
		if (owned.containsKey(sku)) {
			return response(7);
		}
		if (!products.containsKey(sku)) {
			return response(4);
		}
		Bundle answer = response(0);
		Intent buy = new Intent(context, BuyScreen.class).putExtra("sku", sku);
		// developerPayload is dropped here, while the Play Store returns it in the purchase data.
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		System.out.println("PlayStore.getPurchases " + owned.keySet());
		// Unlike the Play Store, no INAPP_PURCHASE_ITEM_LIST or continuation token comes back, and
		// type and continuationToken are ignored.
		Bundle answer = response(0);
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		System.out.println("PlayStore.consumePurchase " + purchaseToken);
		for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
			try {
				if (new JSONObject(it.next()[0]).optString("purchaseToken").equals(purchaseToken)) {
					it.remove();
					return 0;
				}
			} catch (JSONException e) {
				return 6;
			}
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** The buy screen: no payment is taken, so it closes with a canceled result. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
