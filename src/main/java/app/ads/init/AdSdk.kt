/*
 * Starts the Google Mobile Ads SDK and, when its callback fires, marks this platform ready and
 * loads the ad configs. The platform supplies no loaders of its own, and each loader getter
 * returns null.
 */
package app.ads.init

import ad.core.AdManager
import ad.report.AdLoader
import ad.report.AdPlatform
import android.app.Activity
import app.util.DebugLog
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import strings.StringDecryptor

object AdSdk : AdPlatform() {
    @JvmField
    var initialized = false

    override fun isReady(): Boolean = initialized

    override fun getBannerLoader(): AdLoader? = null
    override fun getInterstitialLoader(): AdLoader? = null
    override fun getRewardedLoader(): AdLoader? = null
    override fun getNativeLoader(): AdLoader? = null
    override fun getAppOpenLoader(): AdLoader? = null

    override fun initialize(activity: Activity, appId: String) {
        if (!initialized) {
            // MobileAds.initialize is launched on the IO dispatcher, and only its completion
            // callback sets initialized, so isReady stays false until then.
            CoroutineScope(Dispatchers.IO).launch {
                MobileAds.initialize(activity) { onInitialized(it) }
            }
        }
    }

    private fun onInitialized(status: InitializationStatus) {
        // Setting the flag and loading the ad configs both run on the Main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            initialized = true
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            AdManager.loadAdConfigs()
        }
    }
}
