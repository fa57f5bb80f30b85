// Stand-in for Google Play Billing (not served here): a store on this device that answers unpaid; only a test's own call registers products or arranges a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The argument is ignored and build() never fails, while the real builder throws when
         * pending purchases are not enabled or no listener is set.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // The store's catalogue and the purchases it holds: empty until a test's own call fills them.
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    /** Test control: puts a product in the store; a blank billingPeriod makes it one-time, else a subscription. */
    public static ProductDetails registerProduct(String productId, String productType, String name,
                                                 long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
        ProductDetails details = new ProductDetails(productId, productType, name, priceAmountMicros,
                priceCurrencyCode, billingPeriod);
        synchronized (products) {
            products.add(details);
        }
        return details;
    }

    /** Test control: the user owns this purchase; queries return it and a billing flow for its product pays with it. */
    public static void arrangePurchase(Purchase purchase) {
        synchronized (purchases) {
            purchases.add(purchase);
        }
    }

    /** Test control: empties the store again. */
    public static void clearStore() {
        synchronized (products) {
            products.clear();
        }
        synchronized (purchases) {
            purchases.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Always succeeds on the next main-loop turn with no service to bind, so
     * onBillingServiceDisconnected is never called here.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK for any feature, where the real client can answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return BillingResult.of(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (products) {
            for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
                for (ProductDetails details : products) {
                    if (details.getProductId().equals(wanted.zza())
                            && details.getProductType().equals(wanted.getProductType())) {
                        found.add(details);
                    }
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                String type = productTypeOf(purchase.getProducts());
                if (type != null && type.equals(params.getProductType())) {
                    found.add(purchase);
                }
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK), found));
    }

    /** Opens the purchase screen: the user pays only with a purchase a test arranged, else cancels. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase paid = null;
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(params.getProductId())) {
                    paid = purchase;
                }
            }
        }
        if (paid != null) {
            List<Purchase> list = new ArrayList<>();
            list.add(paid);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK), list));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED), null));
        }
        // Returns OK even when the client is not connected or the user then cancels; the real
        // client answers SERVICE_DISCONNECTED when not connected.
        return BillingResult.of(BillingResponseCode.OK);
    }

    private static String productTypeOf(List<String> productIds) {
        synchronized (products) {
            for (ProductDetails details : products) {
                if (productIds.contains(details.getProductId())) {
                    return details.getProductType();
                }
            }
        }
        return null;
    }
}
