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

    override fun getPrimaryState(): AdLoader? = null
    override fun getSecondaryState(): AdLoader? = null
    override fun getTertiaryState(): AdLoader? = null
    override fun getQuaternaryState(): AdLoader? = null
    override fun getFallbackState(): AdLoader? = null

    override fun initialize(activity: Activity, appId: String) {
        if (!initialized) {
            CoroutineScope(Dispatchers.IO).launch {
                MobileAds.initialize(activity) { onInitialized(it) }
            }
        }
    }

    private fun onInitialized(status: InitializationStatus) {
        CoroutineScope(Dispatchers.Main).launch {
            initialized = true
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            AdManager.loadAdConfigs()
        }
    }
}
