/*
 * Bridges Google Play in-app billing to native code through one shared instance. startUp must run
 * first: it builds the IabHelper, starts its asynchronous setup and creates four listeners. The
 * static entry points then post helper calls to the activity's UI thread, and the listeners report
 * back through two native methods. Product lookups end in didInAppPurchaseValidationDone.
 * Purchases and restores end in finishTransaction and keep the Purchase in transcationDict, keyed
 * by order id, until finishAndCloseTranscation is called with that id and consumes it; dispose
 * clears the helper, after which every listener returns without reporting.
 */
package com.calvovel.pokerherostw;

import android.app.Activity;
import android.util.Base64;

import com.calvovel.util.IabHelper;
import com.calvovel.util.IabResult;
import com.calvovel.util.Inventory;
import com.calvovel.util.Purchase;
import com.calvovel.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InAppBillingManager {
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Set by validateProductIdentifiers and read again by the query listener when the lookup
     * finishes, so at that point it must still hold the identifiers that were queried.
     */
    static String[] queryProductIdentifiers;

    /**
     * Created eagerly when the class loads; every static entry point works on this one instance,
     * so its activity and helper stay null until startUp is called.
     */
    static InAppBillingManager sharedManager = new InAppBillingManager();

    /**
     * Google Play billing response code for an item that is already owned; a purchase failing with
     * it is turned into a restore instead of a failure report.
     */
    static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    Activity activity;
    IabHelper mHelper;
    /**
     * Starts true and is set false only on a failed setup or a RuntimeException in startUp, so
     * calls made before the asynchronous setup finishes still see true.
     */
    Boolean isIABSetupSuccess = true;

    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
    IabHelper.QueryInventoryFinishedListener mRestorePurchaseFinishedListener;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
    /**
     * Maps order id to Purchase for transactions reported to native code but not yet consumed; a
     * repeated order id replaces the earlier entry.
     */
    HashMap<String,Purchase> transcationDict = new HashMap<String,Purchase>();

    /**
     * Returns the eagerly created instance; this method and the static field share a name.
     */
    static InAppBillingManager sharedManager(){
        return InAppBillingManager.sharedManager;
    }

    /**
     * Implemented in native code. finishTransaction receives the success flag, a message, the SKU,
     * the Base64 receipt, its signature and the order id that finishAndCloseTranscation later
     * expects; both failure calls pass empty strings for the last four.
     */
    static private native void finishTransaction(boolean isPurchaseSuccess, String message, String storeItemID, String receiptData, String receiptSignature, String transcationUID);
    static private native void didInAppPurchaseValidationDone(IAPItem[] validatedProductList, IAPItem[] invalidatedProductList);

    public void startUp (Activity a) {
        activity = a;

        // RSA key for in-app purchasing
        StringBuilder tStringBuilder = new StringBuilder("YOUR_BASE64_PUBLIC_KEY_PART_1");
        tStringBuilder.append("YOUR_BASE64_PUBLIC_KEY_PART_2");
        tStringBuilder.append("YOUR_BASE64_PUBLIC_KEY_PART_3");
        tStringBuilder.append("YOUR_BASE64_PUBLIC_KEY_PART_4");
        tStringBuilder.append("YOUR_BASE64_PUBLIC_KEY_PART_5");

        // The key is all five parts joined in append order, and it is handed to the IabHelper
        // constructor below.
        String base64EncodedPublicKey = tStringBuilder.toString();

        // Create the helper, passing it our context and the public key to verify signatures with
        try{
            // A RuntimeException from the constructor or from startSetup is caught at the end,
            // marks setup as failed and leaves the listeners null.
            mHelper = new IabHelper(activity, base64EncodedPublicKey);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // Runs after startUp has returned; only a failure changes state, and from then
                    // on purchase requests are ignored.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("InAppBillingManager", "IAB Problem setting up In-app Billing: " + result);
                        isIABSetupSuccess = false;
                    } else {
                        Log.d("InAppBillingManager", "IAB Success" + result);
                    }
                }
            });

            mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    // Guard used by all four listeners: a callback that arrives after dispose has
                    // cleared the helper is dropped without calling native code.
                    if (mHelper == null) return;

                    // On failure nothing is sent to native code, so the caller gets no validation
                    // callback for this query.
                    if (result.isFailure()) {
                        Log.d("InAppBillingManager", "mQueryFinishedListener failed" + result.toString());
                    }
                    else {
                        int i;

                        List<String> invalidatedProductIdentifiers = new ArrayList<String>();
                        List<IAPItem> validatedProductList = new ArrayList<IAPItem>();
                        // Each requested identifier lands in exactly one list, and a SKU with no
                        // details counts as invalid. For example, querying
                        // {"gems_small","gems_big"} when only gems_small has details gives one
                        // validated item and one invalid one.
                        for (i = 0; i < queryProductIdentifiers.length; i++) {
                            SkuDetails skuDetails = inventory.getSkuDetails(queryProductIdentifiers[i]);

                            if (skuDetails == null) { // This Haven't been hooked up with in app purchasing configure
                                invalidatedProductIdentifiers.add(queryProductIdentifiers[i]);
                            } else { // correct product.

                                IAPItem tempGemItem = new IAPItem();
                                tempGemItem.setStoreItemID(skuDetails.getSku());
                                tempGemItem.setPriceString(skuDetails.getPrice());
                                tempGemItem.setTitle(skuDetails.getTitle());
                                tempGemItem.setDescription(skuDetails.getDescription());
                                tempGemItem.setPrice(skuDetails.getPriceDouble());

                                validatedProductList.add(tempGemItem);
                            }
                        }

                        // Invalid identifiers are wrapped as IAPItems that carry only the store
                        // item id, so native code receives both lists in the same type.
                        List<IAPItem> inValidatedProductList = new ArrayList<IAPItem>();
                        for (i = 0; i < invalidatedProductIdentifiers.size(); i++) {
                            IAPItem tempGemItem = new IAPItem();
                            tempGemItem.setStoreItemID(invalidatedProductIdentifiers.get(i));
                            inValidatedProductList.add(tempGemItem);
                        }

                        // Call back to native code
                        didInAppPurchaseValidationDone(validatedProductList.toArray(new IAPItem[validatedProductList.size()]), inValidatedProductList.toArray(new IAPItem[inValidatedProductList.size()]));
                    }
                }
            };

            /* Restore Purhcase */
            mRestorePurchaseFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    if (mHelper == null) return;

                    if (result.isFailure()) {
                        Log.d("InAppBillingManager", "mRestoreFinishedListener failed" + result.toString());
                    }
                    else {
                        // Every owned purchase in the inventory is reported again through
                        // processPurchase, each as its own successful finishTransaction.
                        List<Purchase> purchaseList = inventory.getAllPurchases();
                        for (int x = 0; x < purchaseList.size(); x++) {
                            Purchase purchase = purchaseList.get(x);

                            //Process Purchase for each purchase item
                            processPurchase(result, purchase);
                        }
                        Log.d("InAppBillingManager", "mRestoreFinishedListener success" + inventory.getAllPurchases().size());
                    }
                }
            };

            /* Purchase Item*/
            mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (mHelper == null) return;

                    if (result.isFailure()) {
                        // An already owned item reports no failure; instead a restore sends each
                        // owned purchase through processPurchase, so native code can finish and
                        // consume it.
                        if (result.getResponse() == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                            InAppBillingManager.restoreUnfinishedTranscation();
                        } else {
                            Log.d("InAppBillingManager", "Error purchasing: " + result);
                            finishTransaction(false, result.toString(), "", "", "", "");
                            return;
                        }
                    } else {
                        Log.d("InAppBillingManager", "Finish purchasing: " + result);

                        processPurchase(result, purchase);
                    }
                }
            };

            // Called when consumption is complete
            mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                // Only logs; the Purchase left transcationDict when consumption started, so a
                // failed consume is not retried here.
                public void onConsumeFinished (Purchase purchase , IabResult result ) {
                    Log.d("InAppBillingManager", "Consumption finished. Purchase: " + purchase + ", result: " + result);
                    if (mHelper == null) return;

                    if (result.isFailure()) {
                        Log.d("InAppBillingManager", "Consumption failed.");
                    }
                    else {
                        Log.d("InAppBillingManager", "Consumption successful. Provisioning.");
                    }
                }
            };
        }
        catch (RuntimeException e){
            isIABSetupSuccess = false;
            e.printStackTrace();
        }
    }

    /**
     * Records the purchase for a later finishAndCloseTranscation and reports it to native code as
     * a success, using the order id as the transaction id.
     */
    private void processPurchase(IabResult result, Purchase purchase) {

        Log.d("InAppBillingManager", "purchase.getOrderId(): " + purchase.getOrderId());
        transcationDict.put(purchase.getOrderId(), purchase);


        String encodedReceipt = "";

        // Line breaks are stripped from the JSON before encoding, and again from the Base64 text
        // because Base64.DEFAULT wraps its output. A 100-byte JSON gives 136 characters, broken
        // after the 76th, and the second replace joins them back into one line.
        String tempString = purchase.getOriginalJson().replace("\n", "").replace("\r", "");

        try {
            encodedReceipt = Base64.encodeToString(tempString.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        encodedReceipt = encodedReceipt.replace("\n", "").replace("\r", "");


        InAppBillingManager.finishTransaction(true, result.getMessage(), purchase.getSku(), encodedReceipt, purchase.getSignature(), purchase.getOrderId());
    }

    /**
     * After this the helper getter returns null, so startUp must run again before any static entry
     * point is used.
     */
    public void dispose() {
        if (mHelper != null) {
            mHelper.dispose();
        }

        mHelper = null;
    }

    /**
     * Posts the inventory query to the UI thread; the results arrive in the restore listener,
     * which reports every owned purchase.
     */
    public static void restoreUnfinishedTranscation() {
        sharedManager().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("InAppBillingManager.", "restoreUnfinishedTranscation");

                ArrayList<String> additionalSkuList = new ArrayList<String>();
                sharedManager().getHelper().queryInventoryAsync(true, additionalSkuList, sharedManager().getRestorePurchaseFinishedListener());
            }
        });
    }

    /**
     * Stores the identifiers in the shared static field before posting, because the query listener
     * reads them back from there; results arrive through didInAppPurchaseValidationDone.
     */
    public static void validateProductIdentifiers(String[] productIdentifiers){
        queryProductIdentifiers = productIdentifiers;

        sharedManager().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("InAppBillingManager.", "validateProductIdentifiers");

                ArrayList<String> additionalSkuList = new ArrayList<String>();
                for(int i = 0; i < queryProductIdentifiers.length; i++){
                    String tempIdentifier = queryProductIdentifiers[i];
                    additionalSkuList.add(tempIdentifier);
                }
                sharedManager().getHelper().queryInventoryAsync(true, additionalSkuList, sharedManager().getQueryFinishedListener());
            }
        });
    }

    /**
     * When setup is already known to have failed, this returns without any native callback.
     * Otherwise it launches the purchase flow on the UI thread with RC_REQUEST and an empty
     * payload, and the outcome arrives in the purchase listener.
     */
    public static void purchaseProductWithProductIdentifier(final String productIdentifier){
        if (getIsIABSetupSuccess()) {
            Log.d( "InAppBillingManager" , "purchaseProductWithProductIdentifier:" + productIdentifier);

            if (sharedManager().isIABSetupSuccess == false) {
                InAppBillingManager.finishTransaction(false, "Google Account not setup", "", "", "", "");
            } else {
                sharedManager().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String payload = "";
                        sharedManager().getHelper().launchPurchaseFlow(sharedManager().getActivity(), productIdentifier, RC_REQUEST,
                                sharedManager().getPurchaseFinishedListener(), payload);
                    }
                });
            }
        }
    }

    /**
     * Consumes the purchase stored under the given order id, and an unknown id does nothing. The
     * entry is removed as soon as consumption starts, whatever its result, so a second call with
     * the same id is ignored.
     */
    public static void finishAndCloseTranscation(final String transcationUID){
        sharedManager().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("InAppBillingManager.", "finishAndCloseTranscation");

                Purchase tempPurchaseObjectt = sharedManager().getTranscationDict().get(transcationUID);
                if (tempPurchaseObjectt != null) {
                    sharedManager().getHelper().consumeAsync(tempPurchaseObjectt, sharedManager().getConsumeFinishedListener());
                    sharedManager().getTranscationDict().remove(transcationUID);
                }
            }
        });
    }

    public IabHelper getHelper() {
        return mHelper;
    }

    public void setHelper(IabHelper mHelper) {
        this.mHelper = mHelper;
    }

    public static boolean getIsIABSetupSuccess() {
        return sharedManager().isIABSetupSuccess;
    }

    /**
     * Static, yet it writes the shared instance's field, just as the getter reads it.
     */
    public static void setIsIABSetupSuccess(Boolean isIABSetupSuccess) {
        sharedManager().isIABSetupSuccess = isIABSetupSuccess;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public IabHelper.QueryInventoryFinishedListener getQueryFinishedListener() {
        return mQueryFinishedListener;
    }

    public void setQueryFinishedListener(IabHelper.QueryInventoryFinishedListener mQueryFinishedListener) {
        this.mQueryFinishedListener = mQueryFinishedListener;
    }

    public IabHelper.QueryInventoryFinishedListener getRestorePurchaseFinishedListener() {
        return mRestorePurchaseFinishedListener;
    }

    public void setRestorePurchaseFinishedListener(IabHelper.QueryInventoryFinishedListener mRestorePurchaseFinishedListener) {
        this.mRestorePurchaseFinishedListener = mRestorePurchaseFinishedListener;
    }

    public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
        return mPurchaseFinishedListener;
    }

    public void setPurchaseFinishedListener(IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener) {
        this.mPurchaseFinishedListener = mPurchaseFinishedListener;
    }

    public IabHelper.OnConsumeFinishedListener getConsumeFinishedListener() {
        return mConsumeFinishedListener;
    }

    public void setConsumeFinishedListener(IabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
        this.mConsumeFinishedListener = mConsumeFinishedListener;
    }

    /**
     * Returns the live map rather than a copy; finishAndCloseTranscation looks up and removes
     * entries through it.
     */
    public HashMap<String, Purchase> getTranscationDict() {
        return transcationDict;
    }

    public void setTranscationDict(HashMap<String, Purchase> transcationDict) {
        this.transcationDict = transcationDict;
    }
}
