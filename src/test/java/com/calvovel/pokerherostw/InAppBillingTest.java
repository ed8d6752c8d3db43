/*
 * Drives InAppBillingManager and IabHelper against GameCase's PlayStore and checks what reaches
 * the native side through the transactions and validations lists kept by
 * ShadowInAppBillingManager. product and purchase build the store's JSON, and await waits for the
 * work done on background threads. The last test makes its own RSA key pair to check signature
 * verification end to end.
 */
package com.calvovel.pokerherostw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.calvovel.util.IabHelper;
import com.calvovel.util.IabResult;
import com.calvovel.util.Inventory;
import com.calvovel.util.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class InAppBillingTest extends GameCase {
	/**
	 * Each entry holds one call's arguments; as the receipt test shows, index 0 is success, 1 the
	 * message, 2 the sku, 3 the receipt, 4 the signature and 5 the order id.
	 */
	static final List<Object[]> transactions = ShadowInAppBillingManager.transactions;

	/**
	 * price_amount_micros is written unquoted, as a JSON number, so SkuDetails reads it with
	 * optLong.
	 */
	static String product(String sku, String price, long micros) {
		return "{\"productId\":\"" + sku + "\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros
				+ ",\"title\":\"" + sku + " title\",\"description\":\"" + sku + " description\"}";
	}

	/**
	 * Nothing is escaped, so the arguments must not contain quotes.
	 */
	static String purchase(String orderId, String sku, String token) {
		return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	/** Lets the app's own restore listener run, and tells when it has. */
	static AtomicBoolean watchRestore() {
		AtomicBoolean done = new AtomicBoolean();
		IabHelper.QueryInventoryFinishedListener restore = InAppBillingManager.sharedManager().getRestorePurchaseFinishedListener();
		// Wraps the app's listener rather than replacing it, so the app behaves as usual and done
		// turns true only after it finishes.
		InAppBillingManager.sharedManager().setRestorePurchaseFinishedListener((result, inventory) -> {
			restore.onQueryInventoryFinished(result, inventory);
			done.set(true);
		});
		return done;
	}

	@Test
	public void validateProductIdentifiersSendsListedAndUnknownItems() throws Exception {
		store.products.put("chips.small", product("chips.small", "$0.99", 990000));
		store.products.put("chips.big", product("chips.big", "$4.99", 4990000));
		start();
		// chips.none isn't in store.products, so it should come back in the second list.
		InAppBillingManager.validateProductIdentifiers(new String[] {"chips.small", "chips.big", "chips.none"});
		await(() -> !ShadowInAppBillingManager.validations.isEmpty());
		// The first list holds the listed items in request order; the second holds unknown ones
		// with only the id set.
		IAPItem[][] lists = ShadowInAppBillingManager.validations.get(0);
		assertEquals(2, lists[0].length);
		IAPItem big = lists[0][1];
		assertEquals("chips.big", big.getStoreItemID());
		assertEquals("$4.99", big.getPriceString());
		assertEquals("chips.big title", big.getTitle());
		assertEquals("chips.big description", big.getDescription());
		// 4990000 micros / 1,000,000 = 4.99, compared within 1e-9 to allow for floating-point
		// error.
		assertEquals(4.99, big.getPrice(), 1e-9);
		assertEquals(1, lists[1].length);
		assertEquals("chips.none", lists[1][0].getStoreItemID());
		assertNull(lists[1][0].getTitle());
	}

	@Test
	public void purchaseStartsTheBuyScreenAndItsCanceledResultReachesNative() {
		store.products.put("chips.small", product("chips.small", "$0.99", 990000));
		DevilPoker devilPoker = start();
		InAppBillingManager.purchaseProductWithProductIdentifier("chips.small");
		// The buy screen must be started for a result under the manager's request code.
		assertEquals(InAppBillingManager.RC_REQUEST, shadowOf(devilPoker).getLastIntentSenderRequest().requestCode);
		// Called directly with RESULT_CANCELED and no data.
		devilPoker.onActivityResult(InAppBillingManager.RC_REQUEST, Activity.RESULT_CANCELED, null);
		// The printed lines show the result passing to the Facebook session and helper first;
		// 10001 and 0 are the request code and RESULT_CANCELED.
		assertTrue(printed().contains("Session.onActivityResult 10001 0\nUiLifecycleHelper.onActivityResult 10001 0"));
		assertEquals(1, transactions.size());
		// A cancel reaches native as one failed transaction with an empty order id.
		assertEquals(false, transactions.get(0)[0]);
		assertEquals("", transactions.get(0)[5]);
	}

	@Test
	public void purchaseOfAnOwnedItemStartsARestore() throws Exception {
		store.products.put("chips.small", product("chips.small", "$0.99", 990000));
		// Each owned entry is the purchase JSON and its signature; owning the sku makes the
		// purchase start a restore, and no transaction is expected.
		store.owned.put("chips.small", new String[] {purchase("GPA.1", "chips.small", "token1"), "c2lnbmF0dXJl"});
		start();
		AtomicBoolean restored = watchRestore();
		InAppBillingManager.purchaseProductWithProductIdentifier("chips.small");
		await(restored::get);
		assertTrue(transactions.isEmpty());
	}

	@Test
	public void purchaseWithoutBillingReturnsWithNoCallback() {
		// Makes bindService fail, so billing never sets up.
		shadowOf(app).declareActionUnbindable(BILLING_ACTION);
		start();
		InAppBillingManager.purchaseProductWithProductIdentifier("chips.small");
		// No buy intent may be requested from the store.
		assertFalse(printed().contains("PlayStore.getBuyIntent"));
		assertTrue(transactions.isEmpty());
	}

	@Test
	public void restoreLeavesOutPurchasesThatDoNotVerify() throws Exception {
		// This fixed signature doesn't verify under the app's key, so queryInventory drops the
		// purchase and the restore passes nothing on.
		store.owned.put("chips.small", new String[] {purchase("GPA.1", "chips.small", "token1"), "c2lnbmF0dXJl"});
		start();
		AtomicBoolean restored = watchRestore();
		InAppBillingManager.restoreUnfinishedTranscation();
		await(restored::get);
		assertTrue(transactions.isEmpty());
	}

	@Test
	public void finishAndCloseConsumesAKnownOrderAndIgnoresAnUnknownOne() throws Exception {
		String json = purchase("GPA.1", "chips.small", "token1");
		store.owned.put("chips.small", new String[] {json, "c2lnbmF0dXJl"});
		start();
		// Put in by hand as though the purchase had been reported, so finishing GPA.1 has a token
		// to consume.
		InAppBillingManager.sharedManager().getTranscationDict().put("GPA.1", new Purchase(json, "c2lnbmF0dXJl"));
		// An unknown order id must be ignored: no consume call may be printed for it.
		InAppBillingManager.finishAndCloseTranscation("GPA.2");
		InAppBillingManager.finishAndCloseTranscation("GPA.1");
		assertTrue(InAppBillingManager.sharedManager().getTranscationDict().isEmpty());
		// The consume runs on a background thread; the wait ends once it has emptied store.owned.
		await(() -> store.owned.isEmpty());
		assertFalse(printed().contains("consumePurchase GPA.2"));
	}

	@Test
	public void aVerifiedPurchaseReachesNativeAsAOneLineReceipt() throws Exception {
		start();
		// The newline and carriage return characters check that the receipt has them stripped
		// before base64 encoding.
		String json = "{\"orderId\":\"GPA.7\",\n\"productId\":\"chips.big\",\r\n\"purchaseToken\":\"token7\",\"developerPayload\":\"\"}";
		InAppBillingManager.sharedManager().getPurchaseFinishedListener()
				.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(json, "c2lnbmF0dXJl"));
		Object[] call = transactions.get(0);
		String receipt = (String) call[3];
		assertFalse(receipt.contains("\n"));
		// The receipt must decode to the JSON without its newline and carriage return characters.
		assertArrayEquals(json.replace("\n", "").replace("\r", "").getBytes("UTF-8"), Base64.decode(receipt, Base64.DEFAULT));
		assertArrayEquals(new Object[] {true, "Success", "chips.big", receipt, "c2lnbmF0dXJl", "GPA.7"}, call);
		// The order stays recorded until finishAndCloseTranscation consumes it.
		assertTrue(InAppBillingManager.sharedManager().getTranscationDict().containsKey("GPA.7"));
	}

	/**
	 * Signs with the private key in the same SHA1withRSA over UTF-8 scheme that verifyPurchase
	 * checks; NO_WRAP keeps the base64 on one line.
	 */
	static String sign(KeyPair keys, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	/**
	 * Builds the activity result data under the two extra keys handleActivityResult reads.
	 */
	static Intent paid(String purchase, String signature) {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/** IabHelper's signature rule, with a key pair of the test's own: the app keeps its key. */
	@Test
	public void onlyPurchasesSignedWithTheKeyAreHandedOn() throws Exception {
		// A fresh key pair on each run, so the test never needs the app's key.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String good = purchase("GPA.1", "chips.small", "token1");
		String forged = purchase("GPA.2", "chips.big", "token2");
		store.owned.put("chips.small", new String[] {good, sign(keys, good)});
		// forged carries good's signature, so its data and signature don't match and it must be
		// left out.
		store.owned.put("chips.big", new String[] {forged, sign(keys, good)});
		store.products.put("chips.new", product("chips.new", "$1.99", 1990000));
		Activity activity = start();
		// A helper of the test's own, holding the generated public key and separate from the app's
		// helper.
		IabHelper helper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		IabResult[] result = new IabResult[1];
		Inventory[] found = new Inventory[1];

		// Before startSetup mService is null, so the query reports IABHELPER_NOT_SET_UP.
		helper.queryInventoryAsync(false, List.of(), (r, inventory) -> result[0] = r);
		await(() -> result[0] != null);
		assertEquals(IabHelper.IABHELPER_NOT_SET_UP, result[0].getResponse());

		helper.startSetup(r -> { });
		// Delivers the service connection, so mService is set before the next query.
		shadowOf(Looper.getMainLooper()).idle();
		helper.queryInventoryAsync(false, List.of(), (r, inventory) -> found[0] = inventory);
		await(() -> found[0] != null);
		// Only the good purchase survives verification; the forged one is counted and left out.
		assertEquals(1, found[0].getAllPurchases().size());
		assertEquals("GPA.1", found[0].getAllPurchases().get(0).getOrderId());

		String bought = purchase("GPA.3", "chips.new", "token3");
		// Stores request code 5 and the listener; the test then supplies the store's reply itself.
		helper.launchPurchaseFlow(activity, "chips.new", 5, (r, purchase) -> result[0] = r, "");
		// Data signed with the matching key, under the same request code, is handed on as a
		// success.
		assertTrue(helper.handleActivityResult(5, Activity.RESULT_OK, paid(bought, sign(keys, bought))));
		assertTrue(result[0].isSuccess());
		helper.launchPurchaseFlow(activity, "chips.new", 5, (r, purchase) -> result[0] = r, "");
		// A second flow whose signature covers different data must fail verification.
		helper.handleActivityResult(5, Activity.RESULT_OK, paid(bought, sign(keys, good)));
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
	}
}
