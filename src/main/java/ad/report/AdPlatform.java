/*
 * Declares what each ad platform must supply: a loader per ad format, a readiness check, and
 * initialize from an Activity with a string key.
 */
package ad.report;

import android.app.Activity;

// Ad platform with five ad loaders and initialize()
public abstract class AdPlatform {
    public abstract AdLoader getBannerLoader();
    public abstract AdLoader getInterstitialLoader();
    public abstract AdLoader getRewardedLoader();
    public abstract AdLoader getNativeLoader();
    public abstract boolean isReady();
    public abstract AdLoader getAppOpenLoader();
    public abstract void initialize(Activity activity, String key);
}
