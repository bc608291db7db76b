/*
 * Parses the purchase JSON from Google Play into fields once, at construction. It keeps the raw
 * string and the signature beside those fields, so toJSON can pass on the untouched receipt.
 * Missing fields read as empty strings or 0 through the opt getters. Text that is not JSON throws
 * JSONException from the constructor. The item type is not part of the JSON and comes from the
 * caller.
 */
package com.lorlabex.sdk.Payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it (INAPP_PURCHASE_DATA) with its signature.
 */
public class Purchase
{
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        purchaseTime = json.optLong("purchaseTime");
        developerPayload = json.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken". With neither key present, the token
        // is an empty string.
        token = json.optString("token", json.optString("purchaseToken"));
    }

    public String getItemType()
    {
        return itemType;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getSku()
    {
        return sku;
    }

    public long getPurchaseTime()
    {
        return purchaseTime;
    }

    public String getDeveloperPayload()
    {
        return developerPayload;
    }

    public String getToken()
    {
        return token;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    /**
     * What the game gets: the product id, the order, the developer payload (the game's extInfo)
     * and the receipt with its signature for the game's server to verify.
     */
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("productId", sku);
            json.put("orderId", orderId);
            json.put("itemType", itemType);
            json.put("purchaseTime", purchaseTime);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", token);
            // The raw string is passed rather than a re-serialized object, because the signature
            // was checked over these exact characters.
            json.put("receipt", originalJson);
            json.put("signature", signature);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString()
    {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
