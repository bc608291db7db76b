/*
 * Runs Google Play in-app billing through the bound billing service. startSetup binds the service
 * and checks support; launchPurchaseFlow opens the buy screen; handleActivityResult, fed from the
 * host activity's onActivityResult, reads the answer; queryInventoryAsync lists owned purchases;
 * and consumeAsync lets a product be bought again. The later calls go through mService, so setup
 * has to have connected first, or they end in their error results. Purchase, inventory and consume
 * operations share the asyncInProgress flag, so only one runs at a time and starting a second
 * throws IllegalStateException. dispose unbinds the service and drops the context and any pending
 * purchase listener.
 */
package com.lorlabex.sdk.Payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.lorlabex.sdk.KGLogger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (API version 3) over the Play Store's billing service. Every
 * purchase's data must carry a valid signature of the app's public key (base64, from the config)
 * before it counts. Listeners of the async calls are called on the main thread.
 */
public class IabHelper
{
    private static final String LOG_TAG = "IabHelper";

    /**
     * Codes 0 and 3 are read from the billing service. The negative codes are produced only by
     * this helper.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * queryInventoryAsync asks for subs only when setup found subscriptions supported.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context context;
    private final String signatureBase64;
    /**
     * Worker threads post their results through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection serviceConnection;
    private boolean debugLog;
    private boolean subscriptionsSupported;
    /**
     * Read and written only inside the synchronized flag methods.
     */
    private boolean asyncInProgress;
    /**
     * The request code of the purchase in flight. handleActivityResult compares it with each
     * incoming result before taking it.
     */
    private int requestCode;
    /**
     * The item type of the purchase in flight. It is given to the Purchase built from the result,
     * so consumeAsync can later tell inapp from subs.
     */
    private String purchasingItemType;
    /**
     * Non-null only while a purchase flow waits for its result. handleActivityResult clears it, so
     * each result is reported once.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    /** The billing service, set once setup has connected. */
    IInAppBillingService mService;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // Keeps the application context, so the helper does not hold on to the activity that
        // created it.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        debugLog = enable;
    }

    private void logDebug(String message)
    {
        if (debugLog)
        {
            KGLogger.i(LOG_TAG, message);
        }
    }

    /**
     * Binds the Play Store's billing service and checks billing support; where the service is not
     * installed the listener gets BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // The connection is kept in a field so dispose can unbind it later.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // A lost connection clears mService, and later calls end in their error results
                // until the service connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mService = IInAppBillingService.Stub.asInterface(service);
                try
                {
                    // Version 3 must support inapp items for setup to succeed. Any other response
                    // goes to the listener as it is.
                    int response = mService.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscriptions are optional: this check only sets the flag and never fails
                    // setup.
                    subscriptionsSupported = mService.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Billing v3 supported, subscriptions supported: " + subscriptionsSupported);
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
                catch (Exception e)
                {
                    // Any exception during the checks, not only a remote one, is reported as
                    // IABHELPER_REMOTE_EXCEPTION.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The listener is called only from the connection callbacks or from the else branch, so
        // this check makes sure one of them runs. If no matching service exists, the else branch
        // reports unavailability at once.
        if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
        {
            // The listener then runs later from onServiceConnected, which Android calls on the
            // main thread.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service; throws IllegalArgumentException when it was never bound.
     */
    public void dispose()
    {
        mService = null;
        if (serviceConnection != null && context != null)
        {
            ServiceConnection connection = serviceConnection;
            // The field is nulled before unbinding, so a second dispose skips the unbind.
            serviceConnection = null;
            context.unbindService(connection);
        }
        // With context null, the helper cannot bill again, and a new IabHelper is needed.
        context = null;
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens the Play Store's purchase screen for result; handleActivityResult reads its answer.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        // Claims the flag first. If another operation holds it, this throws before the listener is
        // stored.
        flagStartAsync("launchPurchaseFlow");
        try
        {
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
            // A refusal comes back through RESPONSE_CODE, not as an exception.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                // Each early exit releases the flag, because no activity result will arrive to
                // release it.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These three values are stored before the screen starts, so they are in place when
            // handleActivityResult runs.
            this.requestCode = requestCode;
            purchaseListener = listener;
            purchasingItemType = itemType;
            // The result arrives in this activity's onActivityResult, which has to pass it to
            // handleActivityResult; until then the flag stays set.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (Exception e)
        {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /**
     * Returns false for a request code of no purchase flow; otherwise reports the purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For example, with request code 10001 pending, a result for 42 returns false and the flow
        // keeps waiting. A repeated result for 10001 also returns false, because the listener was
        // already cleared.
        if (requestCode != this.requestCode || purchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The flag is released before any listener call, so the listener may start another
        // operation from its callback.
        flagEndAsync();

        if (data == null)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so success then rests on resultCode and the
        // purchase data.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // This is the only branch that reports success. It still needs both strings and a
        // signature that verifies.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
        {
            if (purchaseData == null || dataSignature == null)
            {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try
            {
                // The Purchase is built before verification, so a failed check can still hand it
                // to the listener. Purchase data that is not JSON throws into the catch below.
                Purchase purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
                if (!verifyPurchase(purchaseData, dataSignature))
                {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                    return true;
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
            catch (Exception e)
            {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            // The result was OK but the response code was not, so the service's own code is passed
            // on.
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // A cancel maps to IABHELPER_USER_CANCELLED, whatever the response code.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        else
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Lists the owned purchases (one-time products, and subscriptions where supported) on a worker
     * thread; purchases whose signature does not verify are left out.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Inventory inventory = new Inventory();
                int response;
                try
                {
                    response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    // Subscriptions are queried only after the inapp query succeeded. A failure in
                    // either query leaves in the inventory the purchases read so far.
                    if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported)
                    {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }
                }
                catch (Exception e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                // The flag is released on the worker thread before the post, so a new operation
                // can start before this listener runs.
                flagEndAsync();
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The inventory is handed over even on failure and may hold some
                        // purchases, so check the result before trusting it.
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory, String itemType) throws Exception
    {
        // A null token asks for the first page.
        String continueToken = null;
        do
        {
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null)
            {
                return IABHELPER_BAD_RESPONSE;
            }
            // The two lists are read at the same index. Each purchase is added only if its
            // signature verifies; otherwise it is only logged.
            for (int i = 0; i < purchaseDataList.size(); i++)
            {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                {
                    inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                }
                else
                {
                    logDebug("Purchase signature verification failed, not adding item: " + purchaseDataList.get(i));
                }
            }
            // Loops while the service returns a continuation token, and an empty or missing token
            // ends the loop. For example, two pages give one token and then none.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes a one-time product on a worker thread, so it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        flagStartAsync("consume");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                IabResult result;
                // Only inapp purchases reach the service. A subs purchase gets
                // IABHELPER_INVALID_CONSUMPTION without a call.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()))
                {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                }
                else
                {
                    try
                    {
                        // The service consumes by the purchase token, which Purchase reads from
                        // "token" or "purchaseToken".
                        int response = mService.consumePurchase(3, context.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    }
                    catch (Exception e)
                    {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                    }
                }
                flagEndAsync();
                final IabResult finalResult = result;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized because worker threads end operations while the main thread starts them.
     */
    private synchronized void flagStartAsync(String operation)
    {
        if (asyncInProgress)
        {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation is in progress.");
        }
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Public, so a caller can release the flag itself, for example when a purchase result never
     * comes back. This does not clear purchaseListener.
     */
    public synchronized void flagEndAsync()
    {
        asyncInProgress = false;
    }

    /**
     * True when signature is the SHA1withRSA signature of signedData by the app's key.
     */
    private boolean verifyPurchase(String signedData, String signature)
    {
        // Empty input returns false instead of throwing, so with an empty key no purchase
        // verifies.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signature))
        {
            return false;
        }
        try
        {
            // The key is decoded and parsed on each call. KeyFactory takes it in X.509 encoded
            // form.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the default charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // A malformed key or signature is logged as an error and counts as not verified.
            KGLogger.e(LOG_TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
