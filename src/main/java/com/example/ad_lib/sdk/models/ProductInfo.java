/*
 * Pairs Play Billing product details with the SDK's handling kind and derives price data from
 * them. Most getters pass straight through to ProductDetails. Price, currency and billing period
 * all go through firstPricingPhase, which looks only at products typed SUBSCRIPTION. There the
 * first phase of the first offer wins; otherwise price and currency come from the one-time offer.
 * With neither, the price is 0, the currency is empty and the period is null. getBillingPeriod is
 * package-private, so PurchaseInfo reaches it from the same package.
 */
package com.example.ad_lib.sdk.models;

import com.android.billingclient.api.ProductDetails;
import com.example.ad_lib.sdk.enums.SkuProductType;

import java.util.List;

/** A store product together with how the SDK treats it (consumable, non-consumable, subscription). */
public class ProductInfo {
    private final SkuProductType skuProductType;
    private final ProductDetails productDetails;

    public ProductInfo(SkuProductType skuProductType, ProductDetails productDetails) {
        this.skuProductType = skuProductType;
        this.productDetails = productDetails;
    }

    public SkuProductType getSkuProductType() {
        return skuProductType;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    /** The product id. */
    public String getProduct() {
        return productDetails.getProductId();
    }

    public String getName() {
        return productDetails.getName();
    }

    public List<ProductDetails.SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return productDetails.getSubscriptionOfferDetails();
    }

    public ProductDetails.OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return productDetails.getOneTimePurchaseOfferDetails();
    }

    /**
     * A subscription whose first phase costs 4 990 000 micros returns that value, 4.99 in its
     * currency. A one-time product with a 990 000-micro offer returns 990 000. A
     * SUBSCRIPTION-typed product that has no offers falls through to the one-time offer.
     */
    public long getPriceAmountMicros() {
        ProductDetails.PricingPhase phase = firstPricingPhase();
        if (phase != null) return phase.getPriceAmountMicros();
        ProductDetails.OneTimePurchaseOfferDetails offer = getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getPriceAmountMicros() : 0L;
    }

    public String getPriceCurrencyCode() {
        ProductDetails.PricingPhase phase = firstPricingPhase();
        if (phase != null) return phase.getPriceCurrencyCode();
        ProductDetails.OneTimePurchaseOfferDetails offer = getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getPriceCurrencyCode() : "";
    }

    /** The billing period (ISO 8601) of a subscription's first offer, null for one-time products. */
    String getBillingPeriod() {
        ProductDetails.PricingPhase phase = firstPricingPhase();
        return phase != null ? phase.getBillingPeriod() : null;
    }

    /**
     * Only index 0 of the offer list and of its phase list is read. If the first phase is a free
     * trial, that trial's price and period are what callers see. Offers on products not typed
     * SUBSCRIPTION are ignored.
     */
    private ProductDetails.PricingPhase firstPricingPhase() {
        if (skuProductType != SkuProductType.SUBSCRIPTION) return null;
        List<ProductDetails.SubscriptionOfferDetails> offers = getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) return null;
        List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
        return phases == null || phases.isEmpty() ? null : phases.get(0);
    }
}
