// Stand-in for AppLovin MAX (not served here): told when a shown ad's revenue is paid.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
