/*
 * Wraps the Play billing service's AIDL interface behind callbacks. startSetup binds the service
 * and publishes it in mService only after isBillingSupported answers OK; every later call checks
 * mService first and reports IABHELPER_NOT_SET_UP while it is null. A purchase spans two calls,
 * launchPurchaseFlow and then handleActivityResult, which share mRequestCode and
 * mPurchaseListener. Inventory queries and consumes run on new threads and post their results
 * through mHandler to the main thread. dispose unbinds the service and clears this state.
 */
package com.calvovel.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3). startSetup binds the service;
 * queryInventoryAsync and consumeAsync run off the UI thread and hand their results to the
 * listeners on the UI thread. A purchase is handed on only when its signature verifies with the
 * public key given to the constructor.
 */
public class IabHelper {
    /**
     * Codes 0 and up come from the store; the negative codes are this class's own, for failures
     * found on the device side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * Sent as the API version with every service call; only the inapp product type is ever used.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    /**
     * Tied to the main looper, so results from the worker threads reach listeners on the UI thread
     * whatever thread built the helper.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    ServiceConnection mServiceConn;
    /** Set only once the bound service has said that it supports in-app billing. */
    volatile IInAppBillingService mService;
    /**
     * The request code of the last purchase flow started; handleActivityResult matches it, and a
     * non-null mPurchaseListener means that flow still awaits its result.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so the binding is not tied to the lifetime of whichever
        // activity was passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service. The listener gets a failure when it can't be bound or doesn't
     * support in-app billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // onServiceConnected runs on the main thread after the bind completes, so on success the
        // listener hears back later rather than inside startSetup.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, later calls report IABHELPER_NOT_SET_UP instead of calling a
                // dead binder.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // mService is written only on this path, so a device that binds but lacks
                        // in-app support stays bound yet unusable.
                        mService = service;
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "In-app billing is not supported.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind to the Play Store package; newer Android versions refuse to bind a
        // service from an implicit intent.
        serviceIntent.setPackage("com.android.vending");
        // A false return means nothing on the device offers the service: mServiceConn is cleared
        // so dispose won't unbind it, and the listener is answered at once, inside startSetup.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Before startSetup, after a failed bind or on a second dispose, mServiceConn is null and
        // nothing is unbound.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the store's buy screen for a result that handleActivityResult takes. A buy intent that
     * the store refuses goes to the listener at once with the store's response.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            // With no service the listener gets IABHELPER_NOT_SET_UP synchronously and no buy
            // screen starts.
            if (mService == null) {
                failure = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
            } else {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                // Bundle.getInt returns 0 when RESPONSE_CODE is absent, so a missing code counts
                // as OK.
                int response = buyIntentBundle.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Stored only after the store has agreed, so a failed launch leaves no pending
                    // flow for handleActivityResult to match.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    // The result comes back in the activity's onActivityResult, which must pass it
                    // to handleActivityResult with the same request code; the three zeros add no
                    // intent or launch flags.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                failure = new IabResult(response, "Unable to buy item " + sku);
            }
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener stored just above, so a stray activity result can't be taken for
            // this failed flow.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path ends here with a null purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the buy screen's result. Returns false when the result is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving with no pending flow, return false so the
        // caller can hand them to its other handlers.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a second result with the same code returns false instead
        // of reaching the listener twice.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // The checks run in a fixed order: cancel first, then missing data, then a store error
        // code, and only then the signed payload.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
        } else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Parsing comes before verification so the failure message can name the sku;
                // malformed purchase data lands in the catch below with IABHELPER_BAD_RESPONSE.
                purchase = new Purchase(purchaseData, signature);
                result = verifyPurchase(mSignatureBase64, purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException | RuntimeException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        // A purchase that parsed but failed verification is withheld: the listener gets the
        // purchase only on success.
        listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    /**
     * Finds the owned purchases that verify and, with querySkuDetails, the details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The service calls block, so queryInventory runs on its own thread; inv is filled there
        // and reaches the listener only after that thread is done, through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
        // Read once into a local, so a disconnect that nulls mService partway through can't cause
        // a null dereference between the remote calls.
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
        }
        try {
            String packageName = mContext.getPackageName();
            // A null continuation token asks the store for the start of the owned list.
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            // The two lists are parallel: signature i signs data entry i.
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            int unverified = 0;
            for (int i = 0; i < data.size(); i++) {
                // Unverified purchases are counted and kept out of inv, so callers never see them;
                // the result stays OK and only its message reports them, e.g. 2 rejected gives "2
                // owned purchase(s) left out: signature verification failed.".
                if (verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    unverified++;
                }
            }

            // Details are requested only when asked for and when there is at least one sku;
            // moreSkus must not be null when querySkuDetails is true.
            if (querySkuDetails && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                // Copied because the Bundle takes an ArrayList, so any List implementation works
                // for moreSkus.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                response = details.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    // This error replaces the OK result, but inv keeps the purchases already added
                    // and the listener still receives it.
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
                // Skus the store doesn't list are absent from DETAILS_LIST, so
                // Inventory.getSkuDetails returns null for them.
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    inv.addSkuDetails(new SkuDetails(json));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, unverified == 0 ? "Inventory refresh successful."
                    : unverified + " owned purchase(s) left out: signature verification failed.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Consumes the purchase's token at the store, so that the item can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same local snapshot as in queryInventory; with no service the response is
                // IABHELPER_NOT_SET_UP and no remote call is made.
                IInAppBillingService service = mService;
                IabResult consumed;
                try {
                    int response = service == null ? IABHELPER_NOT_SET_UP
                            : service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    // The store's response code becomes the result as it is, so any nonzero code
                    // reports failure with the "Error consuming sku" message.
                    consumed = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                final IabResult result = consumed;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets back the same Purchase object it passed in, so it can
                        // tell which consume finished.
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * True when signature is the SHA1withRSA signature of signedData under the X.509, base64
     * encoded public key. A key or signature that can't be read verifies nothing.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // The public key is rebuilt from its base64 text on every call; queryInventory calls this
        // once per owned purchase.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data is checked as its UTF-8 bytes, and the signature text is base64-decoded
            // before verify compares them.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
