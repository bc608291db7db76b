/*
 * Wraps Google Play in-app billing through IabHelper as one shared instance that connects to the
 * billing service, loads product and subscription details, launches purchases and consumes them,
 * and reports each outcome as a JSON string to a static PaymentHandler. googlePlayIAPInit runs
 * setup on a worker thread, then getProductsInfo queries details in batches of 20 on another
 * thread and posts the init result to the main looper, after which checkOngoingPurchases reports
 * purchases that are still owned. Reported purchases wait in currentPurchasedObjectList until
 * consumePurchase finds one by productId. Subscription receipts are kept in memory for
 * autoRenewing lookups, and a serialized SubPurchase list in SharedPreferences keeps a
 * subscription order that was already seen from being reported again.
 */
package com.lorlabex.sdk.Payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.Utils.ObjectSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IActivityCallback so that KGSDK can pass activity events here once googlePlayIAPInit
 * registers this object; onActivityResult is the event the purchase flow relies on.
 */
public class KGGooglePlayIAP implements IActivityCallback
{
    private static final String     LOG_TAG               = "KGGooglePlayIAP";
    /**
     * SharedPreferences file and key under which the serialized SubPurchase list is stored, read
     * by getCachePurchaseFromSP and written by savePurchaseTosp.
     */
    private static final String     PREF_NAME             = "com.lorlabex.sdk.google.iap";
    private static final String     KEY_GOOGLE_SUBS_LIST  = "com.lorlabex.google.iap.subscription.list";
    /**
     * Created anew by each googlePlayIAPInit call that has a key, and set to null by onDestroy.
     */
    private IabHelper               iabHelper;
    /**
     * Maps productId to price, currency and item type, filled by getSkuDetails; pay looks up the
     * type here, so an id missing from this map cannot be bought.
     */
    private HashMap<String, SKU>    skus                  = new HashMap<>();
    /**
     * Maps a subscription sku to the raw JSON receipt from the inventory query; it is read by
     * getSubsForProductId and is empty until that query has returned purchases.
     */
    private HashMap<String, String> subslist              = new HashMap<>();
    /**
     * Holds the raw details of both in-app and subscription products, sent to the caller as
     * "products" in the init result.
     */
    private JSONArray               skuDetails;
    private static final int        RC_REQUEST            = 10001; // arbitrary request code for the purchase flow

    /**
     * Created on the first getInstance call and then reused.
     */
    private static KGGooglePlayIAP  instance              = null;

    /**
     * Purchases already reported through payFinish but not yet consumed; completePurchase appends
     * and consumePurchase removes the first entry whose sku matches.
     */
    private List<Purchase>          currentPurchasedObjectList = new ArrayList<>();

    /**
     * Static, so each init replaces the receiver of every later callback, including those from
     * listeners created before it.
     */
    private static KGSDK.PaymentHandler paymentHandler;
    /**
     * Read from the SDK config on each init; without it googlePlayIAPInit stops before creating
     * the helper.
     */
    private String base64EncodedPublicKey = null;


    /**
     * Set only after a successful product-details report, and cleared by onDestroy; pay does
     * nothing while it is false.
     */
    private boolean                 isGooglePlayIAPInit   = false;
    /**
     * API version, in-app type and subscription type are the arguments of the two direct
     * getSkuDetails calls to the billing service.
     */
    private static final int        API_VERSION           = 3;

    private static final String     PRODUCT_TYPE          = "inapp";

    private static final String     PRODUCT_TYPE_SUBS     = "subs";

    /**
     * Turns true only when an inventory query succeeds and finds at least one purchase; a query
     * that finds none or fails leaves it unchanged.
     */
    private boolean                 canCheckSubsStatus  = false;

    /**
     * Passed to both purchase flows; a success goes through completePurchase, and every failure
     * becomes an errorCode/errorMessage JSON sent through payFinish.
     */
    private class KGGoogleIABOnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            KGLogger.i(LOG_TAG, "GooglePlay IAP: pay onIabPurchaseFinished");

            if (result.isSuccess())
            {
                completePurchase(purchase);
            }
            else
            {
                JSONObject payFinishJson = new JSONObject();
                int responseValue = result.getResponse();

                // Response 1 and -1005 both give 52002 USER_CANCELED, 4 gives 52003, 7 gives
                // 52004; for example response 7 sends
                // {"errorCode":52004,"errorMessage":"ALREADY_OWNED"}.
                switch(responseValue)
                {
                    case -1005:
                    case 1:
                        KGLogger.i(LOG_TAG, "GooglePlay IAP Pay Error 1: BILLING_RESPONSE_RESULT_USER_CANCELED");
                        try
                        {
                            payFinishJson.put("errorCode", 52002);
                            payFinishJson.put("errorMessage", "USER_CANCELED");
                            paymentHandler.payFinish(payFinishJson.toString());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;

                    case 4:
                        KGLogger.i(LOG_TAG, "GooglePlay IAP Pay Error 2: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                        try
                        {
                            payFinishJson.put("errorCode", 52003);
                            payFinishJson.put("errorMessage", "ITEM_UNAVAILABLE");
                            paymentHandler.payFinish(payFinishJson.toString());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;

                    case 7:
                        KGLogger.i(LOG_TAG, "GooglePlay IAP Pay Error 3: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                        try
                        {
                            payFinishJson.put("errorCode", 52004);
                            payFinishJson.put("errorMessage", "ALREADY_OWNED");
                            paymentHandler.payFinish(payFinishJson.toString());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;

                    // Every other response code falls here and is reported as 52005 UNKNOWN.
                    default:
                        KGLogger.i(LOG_TAG, "GooglePlay IAP Pay Error 4: Unknown");
                        try
                        {
                            payFinishJson.put("errorCode", 52005);
                            payFinishJson.put("errorMessage", "UNKNOWN");
                            paymentHandler.payFinish(payFinishJson.toString());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                }
            }
        }
    }

    /**
     * Adds the purchase to the pending list before calling payFinish, so a consumePurchase made
     * from inside payFinish can already find it; the handler receives the purchase JSON itself,
     * with no errorCode field.
     */
    private void completePurchase(Purchase purchase) {
        KGLogger.i(LOG_TAG,"GooglePlay IAP: completePurchase purchase = " + purchase.toJSON());
        currentPurchasedObjectList.add(purchase);
        KGLogger.i(LOG_TAG,"GooglePlay IAP: completePurchase currentPurchasedObjectList = " + currentPurchasedObjectList.toString());
        paymentHandler.payFinish(purchase.toJSON().toString());
    }

    /**
     * Not synchronized, so the lazy creation assumes calls from a single thread.
     */
    public static KGGooglePlayIAP getInstance()
    {
        if (instance == null)
        {
            instance = new KGGooglePlayIAP();
        }
        return instance;
    }

    /**
     * Price record for one product: amount in major currency units, the currency code and the
     * "type" value from the details query.
     */
    private class SKU
    {
        double amount;
        String currencyCode;
        String type;

        SKU(double amount, String currencyCode, String type)
        {
            this.amount = amount;
            this.currencyCode = currencyCode;
            this.type = type;
        }
    }

    /**
     * Calling it again is allowed: it only logs, then replaces the handler and builds a new
     * IabHelper. Products are reported through initFinish once setup and the details query finish.
     */
    public void googlePlayIAPInit(final JSONArray productIds, final KGSDK.PaymentHandler paymentHandler)
    {
        KGLogger.i(LOG_TAG,"GooglePlay IAP init productIds" + productIds.toString());
        if (isGooglePlayIAPInit)
        {
            KGLogger.i(LOG_TAG, "GooglePlay IAP already init success, will be try again.");
        }

        // The handler is stored before the key check, so even an init that stops for a missing key
        // replaces the previous handler.
        KGGooglePlayIAP.paymentHandler = paymentHandler;
        // Registering here is what routes onActivityResult to IabHelper, which the purchase flow
        // needs to deliver its result.
        KGSDK.getInstance().setActivityCallback(this);

        if (KGSDK.getInstance().getConfig() != null) {
            base64EncodedPublicKey = KGSDK.getInstance().getConfig().getGooglePlayIAPBase64Key();
        }

        // With no key the method returns without calling initFinish, so the caller gets no
        // callback at all.
        if (base64EncodedPublicKey == null || TextUtils.isEmpty(base64EncodedPublicKey)) {
            Log.e(LOG_TAG, "GooglePlay IAP: this.base64EncodedPublicKey is null, " + "please your config !");
            return;
        }

        final Activity activity = KGSDK.getInstance().getContext();
        iabHelper = new IabHelper(activity, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);

        // Results from the setup callback are posted through this handler so that they reach the
        // caller on the main thread.
        final Handler handler = new Handler(activity.getMainLooper());

        // startSetup is started from a worker thread; its callback is then posted back to the main
        // looper.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                    {
                        @Override
                        public void onIabSetupFinished(final IabResult result)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Only a successful setup goes on to the details query; a
                                    // failure ends init with errorCode 52001.
                                    if (result.isSuccess())
                                    {
                                        getProductsInfo(productIds);
                                    }
                                    else
                                    {
                                        KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 1.");

                                        try
                                        {
                                            JSONObject initFinishJson = new JSONObject();
                                            initFinishJson.put("errorCode", 52001);
                                            initFinishJson.put("errorMessage", "GooglePlay IAP Connect Error 1");
                                            paymentHandler.initFinish(initFinishJson.toString());
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                catch (final Exception e)
                {
                    // An exception thrown by startSetup itself is reported with the same 52001
                    // code, with message "Error 2" to tell it apart from a failed setup result.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            e.printStackTrace();
                            KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 2.");

                            try {
                                JSONObject initFinishJson = new JSONObject();
                                initFinishJson.put("errorCode", 52001);
                                initFinishJson.put("errorMessage", "GooglePlay IAP Connect Error 2");
                                paymentHandler.initFinish(initFinishJson.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on its own thread because getSkuDetails calls the billing service synchronously; the
     * collected details are posted to the main looper as the init result.
     */
    private void getProductsInfo(final JSONArray productIds)
    {
        final Activity activity = KGSDK.getInstance().getContext();

        final Handler handler = new Handler(activity.getMainLooper());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ArrayList<String> productIdList = new ArrayList<String>();
                    JSONArray inAppItemDetailList = new JSONArray();

                    // Ids are queried in groups of 20. For example, 45 ids give calls with 20, 20
                    // and then the 5 left over after the loop.
                    for (int i = 0; i < productIds.length(); i++)
                    {
                        productIdList.add(productIds.getString(i));

                        if (productIdList.size() == 20)
                        {
                            getSkuDetails(inAppItemDetailList, productIdList);

                            // The same list object is reused for the next group; it is cleared
                            // only after getSkuDetails has returned.
                            productIdList.clear();
                        }
                    }

                    // Sends the last partial group; when the id count is a multiple of 20 this
                    // list is already empty and nothing more is sent.
                    if (productIdList.size() != 0)
                    {
                        getSkuDetails(inAppItemDetailList, productIdList);
                    }

                    // A group whose query fails has already called initFinish with an error from
                    // this worker thread, and the loop still goes on, so the success report below
                    // can follow that error.
                    KGLogger.i(LOG_TAG, inAppItemDetailList.toString(2));

                    try
                    {
                        // A fresh array is built on each init, so products from an earlier init
                        // are not carried over.
                        skuDetails = new JSONArray();

                        for (int j = 0; j < inAppItemDetailList.length(); j++)
                        {
                            skuDetails.put(inAppItemDetailList.get(j));
                        }

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // checkOngoingPurchases runs after this branch even if building
                                // the success JSON threw, as long as skuDetails is set.
                                if (skuDetails != null)
                                {
                                    try
                                    {
                                        JSONObject initFinishJson = new JSONObject();
                                        initFinishJson.put("errorCode", 0);
                                        initFinishJson.put("errorMessage", "payment init success");
                                        initFinishJson.put("products", skuDetails);

                                        paymentHandler.initFinish(initFinishJson.toString());

                                        KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Success " + skuDetails.toString());
                                        // Set after initFinish returns, so pay calls made from
                                        // inside initFinish still see false and return early.
                                        isGooglePlayIAPInit = true;
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    //启动成功后检查是否有未完成商品
                                    checkOngoingPurchases();
                                }
                                else
                                {
                                    KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 5.");

                                    try {
                                        JSONObject initFinishJson = new JSONObject();
                                        initFinishJson.put("errorCode", 52001);
                                        initFinishJson.put("errorMessage", "GooglePlay IAP Connect Error 5");
                                        paymentHandler.initFinish(initFinishJson.toString());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // Copying failures send Error 6 from this worker thread, not from the main
                        // looper.
                        e.printStackTrace();
                        KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 6.");

                        try {
                            JSONObject initFinishJson = new JSONObject();
                            initFinishJson.put("errorCode", 52001);
                            initFinishJson.put("errorMessage", "GooglePlay IAP Connect Error 6");
                            paymentHandler.initFinish(initFinishJson.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Failures outside the inner try, such as a non-string entry in productIds,
                    // are only logged and initFinish is never called.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Queries the same id list twice through the helper's service, once as in-app items and once
     * as subscriptions, appending every raw entry to the shared list and pricing each one into
     * skus.
     */
    private void getSkuDetails(JSONArray inAppItemDetailList, ArrayList<String> productIdList)
    {
        final String packageName = KGSDK.getInstance().getContext().getPackageName();

        Bundle skuDetailsQuerySetBundle = new Bundle();
        skuDetailsQuerySetBundle.putStringArrayList("ITEM_ID_LIST", productIdList);

        try {
            //获取商品信息
            Bundle skuDetailsBundle = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE, skuDetailsQuerySetBundle);

            // Any response other than OK sends a 52001 "Error 3" initFinish but does not stop the
            // subscription query below.
            int response = skuDetailsBundle.getInt("RESPONSE_CODE");

            if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 3.");
                try {
                    JSONObject initFinishJson = new JSONObject();
                    initFinishJson.put("errorCode", 52001);
                    initFinishJson.put("errorMessage", "GooglePlay IAP Connect Error 3");
                    paymentHandler.initFinish(initFinishJson.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // DETAILS_LIST is a list of JSON strings, so its toString gives "[{...}, {...}]",
                // which parses as a JSON array.
                String res = skuDetailsBundle.get("DETAILS_LIST").toString();

                JSONArray skuDetailArray = new JSONArray(res);

                for (int i = 0; i < skuDetailArray.length(); i++) {
                    // The raw entry is appended before its fields are read, so an entry missing a
                    // field still shows up in the init products but is missing from skus.
                    inAppItemDetailList.put(skuDetailArray.get(i));

                    try {
                        String productId = skuDetailArray.getJSONObject(i).getString("productId");
                        long amountMicros = skuDetailArray.getJSONObject(i).getLong("price_amount_micros");
                        String currencyCode = skuDetailArray.getJSONObject(i).getString("price_currency_code");
                        String type = skuDetailArray.getJSONObject(i).getString("type");

                        // Micros become major units: for example 990000 micros gives 0.99.
                        double amount = amountMicros;
                        amount /= 1000000L;

                        // A later entry with the same productId overwrites the earlier one.
                        skus.put(productId, new SKU(amount, currencyCode, type));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }

            //获取订阅商品信息
            skuDetailsBundle = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE_SUBS, skuDetailsQuerySetBundle);
            // Runs whatever the in-app result was; an id belongs to only one of the two types, so
            // each id is found by one of the queries.
            response = skuDetailsBundle.getInt("RESPONSE_CODE");
            if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                KGLogger.i(LOG_TAG, "GooglePlay IAP Connect Error 4.");
                try {
                    JSONObject initFinishJson = new JSONObject();
                    initFinishJson.put("errorCode", 52001);
                    initFinishJson.put("errorMessage", "GooglePlay IAP Connect Error 4");
                    paymentHandler.initFinish(initFinishJson.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                String res = skuDetailsBundle.get("DETAILS_LIST").toString();

                JSONArray skuDetailArray = new JSONArray(res);

                for (int i = 0; i < skuDetailArray.length(); i++) {
                    inAppItemDetailList.put(skuDetailArray.get(i));

                    try {
                        String productId = skuDetailArray.getJSONObject(i).getString("productId");
                        long amountMicros = skuDetailArray.getJSONObject(i).getLong("price_amount_micros");
                        String currencyCode = skuDetailArray.getJSONObject(i).getString("price_currency_code");
                        String type = skuDetailArray.getJSONObject(i).getString("type");

                        double amount = amountMicros;
                        amount /= 1000000L;

                        skus.put(productId, new SKU(amount, currencyCode, type));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
        } catch (Exception e) {
            // An exception in either query, such as a failed service call, ends this group with
            // only a log; entries already appended stay in the list.
            e.printStackTrace();
        }
    }

    /**
     * Handles the inventory query started by checkOngoingPurchases: owned items are reported again
     * through completePurchase so that the caller can deliver and consume them.
     */
    private class KGGoogleIABOnQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (result.isSuccess())
            {
                List<Purchase> allPurchases = inventory.getAllPurchases();
                if (allPurchases.size() > 0)
                {
                    KGLogger.i(LOG_TAG, "Unfinished purchase found, try to consume");
                    for (Purchase p : allPurchases) {
                        String receipt = p.getOriginalJson();
                        KGLogger.i(LOG_TAG, "autoRenewing:"+receipt);
                        // Every subscription receipt is remembered in subslist; one whose raw JSON
                        // contains exactly "autoRenewing":false, with no space, is not reported.
                        if(p.getItemType().equals(PRODUCT_TYPE_SUBS) && receipt!=null){
                            subslist.put(p.getSku(),receipt);
                            if(receipt.contains("\"autoRenewing\":false")) {
                                KGLogger.i(LOG_TAG, "autoRenewing:false");
                                continue;//当autoRenewing为false时跳过
                            }
                        }
                        // A subscription whose orderId and purchase time match the stored record
                        // is skipped; isInPurchaseListSP also stores a new or changed record, so
                        // it is reported once per order and time.
                        if (p.getItemType().equals(PRODUCT_TYPE_SUBS) && isInPurchaseListSP(p)) {
                            continue;
                        }
                        // In-app items are reported on every query, so they can be reported again
                        // on each later init until they are consumed.
                        completePurchase(p);
                    }
                    // Set once the loop has handled the purchases, even when every one of them was
                    // skipped.
                    canCheckSubsStatus = true;
                }
                else
                {
                    KGLogger.i(LOG_TAG, "GooglePlay IAP: no unfinished purchase found");
                }
            }
            else
            {
                KGLogger.i(LOG_TAG, "GooglePlay IAP: checkOngoingPurchases failed message = " + result.getMessage());
            }
        }
    }

    private void checkOngoingPurchases()
    {
        KGLogger.i(LOG_TAG, "GooglePlay IAP: checkOngoingPurchases");

        // queryInventoryAsync refuses to start while IabHelper marks another async operation as
        // running; flagEndAsync clears that mark first.
        try
        {
            //调用时需要保证没有异步请求
            iabHelper.flagEndAsync();
            //更新查询，获取未完成商品
            iabHelper.queryInventoryAsync(new KGGoogleIABOnQueryInventoryFinishedListener());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            KGLogger.i(LOG_TAG, "GooglePlay IAP: checkOngoingPurchases exception");
        }
    }

    /**
     * The call returns without any callback when init has not succeeded or the productId is not in
     * skus; otherwise the flow's result reaches KGGoogleIABOnIabPurchaseFinishedListener.
     */
    public void pay(String productId, String extInfo)
    {
        if (!isGooglePlayIAPInit)
        {
            KGLogger.i(LOG_TAG, "GooglePlay IAP: isGooglePlayIAPInit = false");
            return;
        }
        final Activity activity = KGSDK.getInstance().getContext();

        try
        {
            IabHelper.OnIabPurchaseFinishedListener listener = new KGGoogleIABOnIabPurchaseFinishedListener();
            //异步操作，取消执行的所有异步操作
            iabHelper.flagEndAsync();
            SKU sku = skus.get(productId);
            if (sku != null) {
                // The type comes from the product's details query.
                if (sku.type.equals(PRODUCT_TYPE_SUBS)) {
                    // extInfo is passed as the developer payload, which the consume callback reads
                    // back with getDeveloperPayload.
                    iabHelper.launchSubscriptionPurchaseFlow(activity, productId, RC_REQUEST, listener, extInfo);
                } else {
                    iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, listener, extInfo);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            KGLogger.i(LOG_TAG, "GooglePlay IAP: pay exception");
        }
    }

    //消耗商品
    public void consumePurchase(JSONObject params)
    {
        try
        {
            //解析receipt中的productId，通过productId在currentPurchasedObjectList中找到相应商品
            //进行消耗操作

            for (Purchase purchasedObject : currentPurchasedObjectList)
            {
                // The productId is read inside the loop, so with an empty pending list a missing
                // key causes no exception and nothing happens.
                String productId = params.getString("productId");
                if (productId.equals(purchasedObject.getSku()))
                {
                    iabHelper.flagEndAsync();
                    // The consume result arrives later; only a success calls consumePuchaseFinish,
                    // and a failure is only logged.
                    iabHelper.consumeAsync(purchasedObject, new IabHelper.OnConsumeFinishedListener()
                    {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result)
                        {
                            if (result.isSuccess())
                            {
                                String productId = purchase.getSku();
                                String extInfo = purchase.getDeveloperPayload();
                                KGLogger.i(LOG_TAG, "GooglePlay IAP ConsumePurchase Success productId = " + productId + " developerPayload = " + extInfo);
                                if (paymentHandler != null)
                                {
                                    paymentHandler.consumePuchaseFinish(purchase.toJSON().toString());
                                }
                            }
                            else
                            {
                                KGLogger.i(LOG_TAG, "GooglePlay IAP ConsumePurchase Error 1: result = " + result.toString());
                            }
                        }
                    });
                    //消耗操作，从存储的商品列表中移除
                    currentPurchasedObjectList.remove(purchasedObject);
                    // The purchase leaves the pending list before the consume result is known, so
                    // after a failed consume it returns only through a later inventory query.
                    KGLogger.i(LOG_TAG, "GooglePlay IAP: consumePurchase currentPurchasedObjectList = " + currentPurchasedObjectList.toString());

                    // Leaving the for-each right after the remove keeps the iterator from failing
                    // with ConcurrentModificationException; at most one purchase is consumed per
                    // call.
                    break;
                }
                else
                {
                    // Logged once for each non-matching entry before a match, so the message
                    // appears even when a later entry is consumed.
                    KGLogger.i(LOG_TAG, "GooglePlay IAP: not found purchase");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            KGLogger.i(LOG_TAG, "GooglePlay IAP ConsumePurchase Error 2: exception = " + e.toString());
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {

    }

    @Override
    public void onCreate()
    {

    }
    @Override
    public void onStart()
    {

    }
    @Override
    public void onPause()
    {

    }
    @Override
    public void onResume()
    {

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Without this forwarding the purchase listener never receives the flow's result.
        if (iabHelper != null) iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop()
    {

    }
    @Override
    public void onRestart()
    {

    }
    @Override
    public void onDestroy()
    {
        if (iabHelper != null)
        {
            try{
                // Only IllegalArgumentException is caught; the finally block clears the helper and
                // the init flag in either case, so pay does nothing until init runs again.
                iabHelper.dispose();
            }catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            } finally {
                isGooglePlayIAPInit = false;
                iabHelper = null;
            }
        }
    }

    @Override
    public void onBackPressed()
    {

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

    }
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {

    }

    //for subscription
    public boolean CanCheckSubsStatus(){
        // True only after an inventory query has found at least one purchase during this run.
        return canCheckSubsStatus;
    }

    /**
     * Returns the autoRenewing value of the stored receipt for productId, and false for an empty
     * id, no stored receipts, an unknown id or a receipt that fails to parse.
     */
    public boolean getSubsForProductId(@NonNull String productId){

        if(TextUtils.isEmpty(productId)){
            return false;
        }
        if(subslist==null||subslist.size()<=0)return false;
        Log.e(LOG_TAG,"subslist:"+subslist.toString());
        boolean autoRenewing = false;
        try{
            String receipt = subslist.get(productId);
            if(TextUtils.isEmpty(receipt))return false;
            JSONObject jsonObj = new JSONObject(receipt);
            autoRenewing = jsonObj.getBoolean("autoRenewing");
        }catch (Exception e){
            Log.e(LOG_TAG,"getSubsForProductId jsonexception");
            e.printStackTrace();
        }
        return autoRenewing;
    }

    /**
     * Returns null when nothing is stored or deserializing throws IOException; otherwise a new
     * list holding the stored SubPurchase entries.
     */
    private ArrayList<SubPurchase> getCachePurchaseFromSP(){
        ArrayList<SubPurchase> purchaseList = new ArrayList<>();
        String subsJson = getSubscriptionLocalSave(KEY_GOOGLE_SUBS_LIST);
        Log.e(LOG_TAG,"subsJson:"+subsJson);
        if(subsJson==null)return null;
        try {
            purchaseList.addAll((ArrayList<SubPurchase>)ObjectSerializer.deserialize(subsJson));
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }
        return purchaseList;
    }

    /**
     * Replaces the whole stored list with the given one; failures are only logged.
     */
    private void savePurchaseTosp(ArrayList<SubPurchase> subPurchases){
        try {
            saveSubscriptionToLocal(KEY_GOOGLE_SUBS_LIST,ObjectSerializer.serialize(subPurchases));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent or holds a value that is not a String.
     */
    public static String getSubscriptionLocalSave(String key){
        SharedPreferences sp = KGSDK.getInstance().getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try
        {
            String str_obj = sp.getString(key, null);
            return  str_obj;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveSubscriptionToLocal(String key,String value){
        SharedPreferences sp = KGSDK.getInstance().getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key,value);
        // commit writes synchronously, so the stored list can be read back on the next call.
        editor.commit();
    }

    /**
     * Returns true only when the stored record for this sku has the same orderId followed by the
     * purchase time; every other case stores this purchase and returns false. For example, stored
     * A/O1/T1 against a renewal A/O1/T2 gives different keys, so the record becomes A/O1/T2 and
     * false is returned.
     */
    private boolean isInPurchaseListSP(Purchase purchases){
        ArrayList<SubPurchase> subPurchases = getCachePurchaseFromSP();
        if(subPurchases!= null&&subPurchases.size()>0){
            boolean hasItem = false;
            for(SubPurchase subPurchase : subPurchases){
                // Keys are plain string concatenations of orderId and the purchase date or time.
                String keyOy = subPurchase.getOrderId()+subPurchase.getPurchaseDate();
                String keyNew = purchases.getOrderId()+purchases.getPurchaseTime();
                if(subPurchase.getProductId().equals(purchases.getSku())){
                    hasItem = true;
                    if(keyOy.equals(keyNew)){
                        return true;
                    }else{
                        // The list is changed during the for-each, which works only because the
                        // method returns right after saving.
                        subPurchases.remove(subPurchase);
                        SubPurchase temp = new SubPurchase();
                        temp.setOrderId(purchases.getOrderId());
                        temp.setProductId(purchases.getSku());
                        temp.setPurchaseDate(purchases.getPurchaseTime());
                        subPurchases.add(temp);
                        savePurchaseTosp(subPurchases);
                        return false;
                    }
                }

            }
            // No record for this sku: it is appended to the existing list and saved.
            if(!hasItem){
                SubPurchase subPurchase = new SubPurchase();
                subPurchase.setOrderId(purchases.getOrderId());
                subPurchase.setProductId(purchases.getSku());
                subPurchase.setPurchaseDate(purchases.getPurchaseTime());
                subPurchases.add(subPurchase);
                savePurchaseTosp(subPurchases);
                return false;
            }
        }else{
            // An empty or missing stored list starts a new one holding only this purchase.
            subPurchases = new ArrayList<>();
            SubPurchase subPurchase = new SubPurchase();
            subPurchase.setOrderId(purchases.getOrderId());
            subPurchase.setProductId(purchases.getSku());
            subPurchase.setPurchaseDate(purchases.getPurchaseTime());
            subPurchases.add(subPurchase);
            savePurchaseTosp(subPurchases);
            return false;
        }
        return false;
    }

    /**
     * 删除SP中的SubPurchas
     * @param purchases
     */
    private void RemoveSubs(Purchase purchases){
        // Drops every stored record whose productId matches the purchase sku, then saves the rest.
        ArrayList<SubPurchase> subPurchases = getCachePurchaseFromSP();
        // With nothing stored, it returns without writing.
        if(subPurchases==null||subPurchases.size()<=0)return;
        Iterator<SubPurchase> iterator = subPurchases.iterator();
        while(iterator.hasNext()){
            SubPurchase subPurchase = iterator.next();
            if(subPurchase.getProductId().equals(purchases.getSku())){
                iterator.remove();
            }
        }
        savePurchaseTosp(subPurchases);
    }

}
