// Stand-in for AppLovin MAX (not served here): a native ad view, inflated from its binder's layout.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Only the title and advertiser text views are filled here. MAX also fills the body, icon, media,
 * options, rating and call-to-action views.
 */
public class MaxNativeAdView extends FrameLayout {

    final TextView titleTextView;
    final TextView advertiserTextView;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        titleTextView = textView(binder.titleTextViewId);
        advertiserTextView = textView(binder.advertiserTextViewId);
    }

    private TextView textView(int id) {
        View view = id == 0 ? null : findViewById(id);
        return view instanceof TextView ? (TextView) view : null;
    }
}
