/*
 * Collects purchases keyed by sku, in insertion order. A later purchase of the same sku replaces
 * the earlier one, and getAllPurchases returns a copy of the values.
 */
package com.lorlabex.sdk.Payment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by product id.
 */
public class Inventory
{
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase)
    {
        purchases.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases()
    {
        return new ArrayList<>(purchases.values());
    }
}
