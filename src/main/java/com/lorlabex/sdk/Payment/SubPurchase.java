/*
 * Holds one delivered subscription purchase as plain fields (order id, product id and purchase
 * time). Java serialization can turn it into text and read it back.
 */
package com.lorlabex.sdk.Payment;

import java.io.Serializable;

/**
 * A subscription purchase already delivered, kept in SharedPreferences (through ObjectSerializer).
 */
public class SubPurchase implements Serializable
{
    /**
     * Fixed at 1, so purchases serialized earlier still read after the class is rebuilt. Changing
     * it makes stored text from before fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String productId;
    private long purchaseDate;

    public String getOrderId()
    {
        return orderId;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public String getProductId()
    {
        return productId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public long getPurchaseDate()
    {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate)
    {
        this.purchaseDate = purchaseDate;
    }
}
