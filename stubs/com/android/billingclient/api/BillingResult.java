// Stand-in for Google Play Billing (not served here): the response code and debug message of a billing call.
package com.android.billingclient.api;

public final class BillingResult {

    public static final class Builder {
        private int responseCode;
        private String debugMessage = "";

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(responseCode, debugMessage);
        }
    }

    /** Lets a test hand the code any response the store could give. */
    public static Builder newBuilder() {
        return new Builder();
    }

    static BillingResult of(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private final int responseCode;
    private final String debugMessage;

    private BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
