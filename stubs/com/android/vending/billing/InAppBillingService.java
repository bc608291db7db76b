package com.android.vending.billing;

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

/**
 * Stand-in for the Play Store's billing service (the binder behind action
 * com.android.vending.billing.InAppBillingService.BIND). It lists the products it is given and
 * answers unpaid: a buy intent opens no screen, and its answer is unpaidResult() (response 1,
 * user cancelled). Only a test's own call makes a product owned (addOwned) or plays a signed
 * purchase as that answer.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

    /** Responses of billing API version 3. */
    public static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku to details JSON ("productId", "type", "price_amount_micros", "price_currency_code", ...) */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** owned purchases: {type, purchase data JSON, signature} */
    private final ArrayList<String[]> owned = new ArrayList<>();

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(JSONObject details) throws JSONException {
        products.put(details.getString("productId"), details);
    }

    /** A test's call: the user owns this purchase (data signed by the app's key). */
    public void addOwned(String type, String purchaseData, String signature) {
        owned.add(new String[] {type, purchaseData, signature});
    }

    /** What the purchase screen answers when nobody pays. */
    public static Intent unpaidResult() {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = products.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] purchase : owned) {
            if (purchaseJson(purchase).optString("productId").equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                skus.add(purchaseJson(purchase).optString("productId"));
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.iterator(); it.hasNext(); ) {
            if (purchaseJson(it.next()).optString("purchaseToken").equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static JSONObject purchaseJson(String[] purchase) {
        try {
            return new JSONObject(purchase[1]);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
