/*
 * Counts down 16 seconds, then tells the SDK callback whether attribution arrived and clears the
 * pending flag in AdsSdkHub.
 */
package ad.core;

import android.app.Application;
import android.os.CountDownTimer;

import com.example.ad_lib.sdk.WCommercialSDKCallBack;

// Timeout timer: reports the adjust attribution result after 16s
public final class AdjustTimeoutTimer extends CountDownTimer {
    public AdjustTimeoutTimer() {
        // Ticks fire each second but do nothing; only the finish matters.
        super(16000L, 1000L);
    }

    @Override
    public void onTick(long l) { }

    @Override
    public void onFinish() {
        Application application = AdsSdkHub.application;
        if (AdsSdkHub.attribution == null) {
            WCommercialSDKCallBack cb = AdsSdkHub.callBack;
            if (cb != null) cb.onAdjustCallBack(false);
        } else {
            WCommercialSDKCallBack cb = AdsSdkHub.callBack;
            if (cb != null) cb.onAdjustCallBack(true);
        }
        // Cleared after reporting, even when no callback is registered.
        AdsSdkHub.attributionPending = false;
    }
}
