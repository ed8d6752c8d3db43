package com.calvovel.pokerherostw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.calvovel.util.IabHelper;
import com.calvovel.util.IabResult;
import com.calvovel.util.Inventory;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import org.junit.Test;

/**
 * IabHelper's signature rule, checked with a key pair of the test's own: the app keeps its key.
 */
public class IabHelperTest extends GameCase {
	final KeyPair keys;

	public IabHelperTest() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	static Intent paid(String purchase, String signature) {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Test
	public void onlyPurchasesSignedWithTheKeyAreHandedOn() throws Exception {
		String good = InAppBillingTest.purchase("GPA.1", "chips.small", "token1");
		String forged = InAppBillingTest.purchase("GPA.2", "chips.big", "token2");
		store.owned.put("chips.small", new String[] {good, sign(good)});
		store.owned.put("chips.big", new String[] {forged, sign(good)});
		store.products.put("chips.new", InAppBillingTest.product("chips.new", "$1.99", 1990000));
		Activity activity = start();
		IabHelper helper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		IabResult[] result = new IabResult[1];
		Inventory[] found = new Inventory[1];

		helper.queryInventoryAsync(false, List.of(), (r, inventory) -> result[0] = r);
		await(() -> result[0] != null);
		assertEquals(IabHelper.IABHELPER_NOT_SET_UP, result[0].getResponse());

		helper.startSetup(r -> { });
		shadowOf(Looper.getMainLooper()).idle();
		helper.queryInventoryAsync(false, List.of(), (r, inventory) -> found[0] = inventory);
		await(() -> found[0] != null);
		assertEquals(1, found[0].getAllPurchases().size());
		assertEquals("GPA.1", found[0].getAllPurchases().get(0).getOrderId());

		String bought = InAppBillingTest.purchase("GPA.3", "chips.new", "token3");
		helper.launchPurchaseFlow(activity, "chips.new", 5, (r, purchase) -> result[0] = r, "");
		assertTrue(helper.handleActivityResult(5, Activity.RESULT_OK, paid(bought, sign(bought))));
		assertTrue(result[0].isSuccess());
		helper.launchPurchaseFlow(activity, "chips.new", 5, (r, purchase) -> result[0] = r, "");
		helper.handleActivityResult(5, Activity.RESULT_OK, paid(bought, sign(good)));
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
	}
}
