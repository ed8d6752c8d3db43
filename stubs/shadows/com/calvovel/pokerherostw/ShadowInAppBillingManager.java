// Stand-in for the C++ game (a host), its part in InAppBillingManager: the two native callbacks
// that take billing results. It prints each call and keeps the arguments for tests to read, which clear them.
package com.calvovel.pokerherostw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppBillingManager.class)
public class ShadowInAppBillingManager {
	/** finishTransaction's arguments, a call each. */
	public static final List<Object[]> transactions = new ArrayList<Object[]>();
	/** didInAppPurchaseValidationDone's two lists, a call each. */
	public static final List<IAPItem[][]> validations = new ArrayList<IAPItem[][]>();

	@Implementation
	protected static void finishTransaction(boolean isPurchaseSuccess, String message, String storeItemID,
			String receiptData, String receiptSignature, String transcationUID) {
		Object[] call = {isPurchaseSuccess, message, storeItemID, receiptData, receiptSignature, transcationUID};
		System.out.println("native finishTransaction " + Arrays.toString(call));
		transactions.add(call);
	}

	@Implementation
	protected static void didInAppPurchaseValidationDone(IAPItem[] validatedProductList, IAPItem[] invalidatedProductList) {
		System.out.println("native didInAppPurchaseValidationDone " + validatedProductList.length + " valid, "
				+ invalidatedProductList.length + " invalid");
		validations.add(new IAPItem[][] {validatedProductList, invalidatedProductList});
	}
}
