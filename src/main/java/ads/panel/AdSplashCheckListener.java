/*
 * Check-box listener that records the SPLASH ad-removal choice in the SDK and then refreshes the
 * fragment's ad check boxes from the held view.
 */
package ads.panel;

import android.view.View;
import android.widget.CompoundButton;

import com.example.ad_lib.sdk.WCommercialSDK;
import com.example.ad_lib.sdk.enums.AdBanType;
import com.example.ad_lib.test.FragmentTwo;

public final class AdSplashCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final boolean removed;
    public final FragmentTwo fragment;
    public final View view;

    public AdSplashCheckListener(boolean removed, FragmentTwo fragmentTwo, View view) {
        this.removed = removed;
        this.fragment = fragmentTwo;
        this.view = view;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The SDK write comes before the rebind, so the refreshed boxes read the updated flag. The
        // value written is the negated captured flag.
        WCommercialSDK.INSTANCE.setRemoveAd(AdBanType.SPLASH, !this.removed);
        this.fragment.bindAdCheckBoxes(this.view);
    }
}
