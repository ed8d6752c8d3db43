/*
 * Reads one entry of the store's DETAILS_LIST in the constructor. Malformed JSON throws
 * JSONException, while a missing text field becomes an empty string and a missing
 * price_amount_micros becomes 0, so getPriceDouble then returns 0.0.
 */
package com.calvovel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as the store reports it in JSON.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    long mPriceAmountMicros;
    String mTitle;
    String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    /** The price as text in the store's currency, such as "$0.99". */
    public String getPrice() {
        return mPrice;
    }

    /** The price in units of the currency: price_amount_micros / 1,000,000. */
    public double getPriceDouble() {
        // For example, 4990000 micros gives 4.99; dividing by a double literal keeps the fraction
        // that long division would drop.
        return mPriceAmountMicros / 1000000.0;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
