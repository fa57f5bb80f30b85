package ad.report;

import android.app.Activity;

// Ad platform with five ad loaders and initialize()
public abstract class AdPlatform {
    public abstract AdLoader getPrimaryState();
    public abstract AdLoader getSecondaryState();
    public abstract AdLoader getTertiaryState();
    public abstract AdLoader getQuaternaryState();
    public abstract boolean isReady();
    public abstract AdLoader getFallbackState();
    public abstract void initialize(Activity activity, String key);
}
