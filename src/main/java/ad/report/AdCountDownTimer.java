/*
 * Holds one loader and acts on it when the countdown of the given milliseconds ends; the
 * one-second ticks do nothing.
 */
package ad.report;

import android.os.CountDownTimer;

import app.util.DebugLog;
import strings.StringDecryptor;

// Load timeout: marks an ad that is still loading as failed
public final class AdCountDownTimer extends CountDownTimer {
    public final AdLoader adState;

    public AdCountDownTimer(AdLoader adState, long millis) {
        super(millis, 1000L);
        this.adState = adState;
    }

    @Override
    public void onTick(long remaining) { }

    @Override
    public void onFinish() {
        // Only a loader still in LOADING is failed. One that loaded or failed before the deadline
        // is left unchanged.
        if (adState.state == AdState.LOADING) {
            DebugLog.debug(DebugLog.TAG, adState.getPlacement() + StringDecryptor.decrypt("", ""));
            adState.setState(AdState.FAILED);
        }
    }
}
