/*
 * Wraps a Play Billing Purchase together with the ProductInfo it bought. Most getters read
 * straight from one or the other. getBillingCycleCount combines both: it asks PurchaseTracker to
 * turn the product's billing period into milliseconds, then divides the time elapsed since the
 * purchase by that period.
 */
package com.example.ad_lib.sdk.models;

import com.android.billingclient.api.Purchase;
import com.example.ad_lib.sdk.enums.SkuProductType;

import billing.PurchaseTracker;

/** A store purchase of one product, with the product it bought. */
public class PurchaseInfo {
    private final ProductInfo productInfo;
    private final Purchase purchase;

    public PurchaseInfo(ProductInfo productInfo, Purchase purchase) {
        this.productInfo = productInfo;
        this.purchase = purchase;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public SkuProductType getSkuProductType() {
        return productInfo.getSkuProductType();
    }

    /** The product id. */
    public String getProduct() {
        return productInfo.getProduct();
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public int getQuantity() {
        return purchase.getQuantity();
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public boolean isAcknowledged() {
        return purchase.isAcknowledged();
    }

    /** How many billing periods have passed since the purchase time. */
    public int getBillingCycleCount() {
        long period = PurchaseTracker.INSTANCE.parseDurationMillis(productInfo.getBillingPeriod());
        // A period of zero or less returns 0 before the division, so the division never runs on
        // zero.
        if (period <= 0) return 0;
        // Integer division rounds down. If the period parses to 30 days (2 592 000 000 ms) and 65
        // days have passed, the count is 2.
        return (int) ((System.currentTimeMillis() - purchase.getPurchaseTime()) / period);
    }
}
