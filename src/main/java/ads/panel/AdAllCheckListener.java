/*
 * Check-box listener that writes the SDK's ALL ad-removal setting and then has the fragment rebind
 * its ad check boxes from the stored root view.
 */
package ads.panel;

import android.view.View;
import android.widget.CompoundButton;

import com.example.ad_lib.sdk.WCommercialSDK;
import com.example.ad_lib.sdk.enums.AdBanType;
import com.example.ad_lib.test.FragmentTwo;

public final class AdAllCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * This is the state captured when the listener was built. The handler writes its negation and
     * ignores isChecked, so each instance always writes the same value.
     */
    public final boolean removed;
    public final FragmentTwo fragment;
    public final View view;

    public AdAllCheckListener(boolean removed, FragmentTwo fragmentTwo, View view) {
        this.removed = removed;
        this.fragment = fragmentTwo;
        this.view = view;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Toggle the current state, then refresh the check boxes
        WCommercialSDK.INSTANCE.setRemoveAd(AdBanType.ALL, !this.removed);
        this.fragment.bindAdCheckBoxes(this.view);
    }
}
