// Stand-in for Google Play Billing (not served here): the products a product-details query asks for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the requested products exactly as given, with no checks in any build(). Play Billing's
 * builders differ: they throw IllegalArgumentException when a product has no id or type, or when
 * the list is empty or mixes product types.
 */
public final class QueryProductDetailsParams {

    public static final class Product {

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Product build() {
                return new Product(productId, productType);
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        /** The product id (the code reads it under this name). */
        public String zza() {
            return productId;
        }

        String getProductType() {
            return productType;
        }

        // Two requests for the same product are the same product (the code checks its list for duplicates).
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Product)) {
                return false;
            }
            Product that = (Product) other;
            return Objects.equals(productId, that.productId) && Objects.equals(productType, that.productType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(productId, productType);
        }
    }

    public static final class Builder {
        private List<Product> productList = new ArrayList<>();

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(productList);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    List<Product> getProductList() {
        return productList;
    }
}
