/*
 * Handles only the first result of the BMS config request, because the shared BooleanRef is
 * flipped on the first call and every later call returns at once. The result and
 * NetworkUtils.onlineConfig go to the AdsSdkHub callback. Ad startup then runs once, guarded by
 * AdsSdkHub.adsStartRequested. When NetworkUtils.consentSwitch is 0, ads start directly. Otherwise
 * an OnceConsentCallback is installed as LocaleDialogHelper.resultCallback, and it may be fired at
 * once from stored preferences.
 */
package ad.core

import android.text.TextUtils
import ads.purchase.NetworkUtils
import app.geo.LocaleDialogHelper
import app.util.DebugLog
import app.util.SharedPrefs
import com.example.ad_lib.sdk.bean.WCallback
import kotlin.jvm.internal.Ref
import strings.StringDecryptor

/**
 * BMS 配置回调，只处理第一次结果
 */
class BmsConfigCallback(private val handled: Ref.BooleanRef) : WCallback {

    override fun onCall(it: Any?) {
        // A null or non-Boolean argument makes this cast throw before the handled flag is checked
        // or set.
        val result = it as Boolean
        if (handled.element) {
            return
        } else {
            handled.element = true
        }
        AdsSdkHub.callBack?.onBMSConfigCallBack(
            result,
            NetworkUtils.onlineConfig
        )

        // This separate global flag stops a second start even if another BmsConfigCallback was
        // built with a fresh BooleanRef.
        if (!AdsSdkHub.adsStartRequested) {
            AdsSdkHub.adsStartRequested = true
            // The start flag is already set here, so if the activity is gone, ads are never
            // started from this path.
            val activity = AdsSdkHub.activityRef.get() ?: return

            if (NetworkUtils.consentSwitch == 0) //   不需要走隐私授权的情况
            {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt(
                    "", ""
                ))
                AdsSdkHub.initAds()
            } else //   需要走隐私授权的情况
            {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt(
                    "", ""
                ))
                // The consent callback gets its own fresh flag, so it answers once regardless of
                // this callback's flag.
                val once = OnceConsentCallback(Ref.BooleanRef(), activity)
                LocaleDialogHelper.resultCallback = once
                if (SharedPrefs.getInstance().preferences?.getBoolean(StringDecryptor.decrypt(
                    "", ""
                ), false) == true
                ) {
                    // Passing false makes OnceConsentCallback start ads without showing the
                    // confirm dialog.
                    LocaleDialogHelper.resultCallback?.onCall(
                        false
                    )
                    return
                }
                val regionString =
                    SharedPrefs.getInstance().preferences?.getString(StringDecryptor.decrypt(
                        "", ""
                    ), "") ?: ""
                // With an empty stored region nothing is fired here, and the decision waits for
                // whoever later invokes LocaleDialogHelper.resultCallback.
                if (!TextUtils.isEmpty(regionString)) {
                    LocaleDialogHelper.resultCallback?.onCall(
                        LocaleDialogHelper.regionList.contains(
                            regionString
                        )
                    )
                }
            }

        }
    }

}
