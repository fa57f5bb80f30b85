/*
 * Settles the consent decision once. True posts the confirm dialog with a PrivacyCallback through
 * ThreadUtils, and false starts ads immediately.
 */
package ad.core

import android.app.Activity
import app.geo.LocaleDialogHelper
import app.util.DebugLog
import app.util.ThreadUtils
import com.example.ad_lib.sdk.bean.WCallback
import kotlin.jvm.internal.Ref
import strings.StringDecryptor

/**
 * 一次性回调，只处理第一次结果
 */
class OnceConsentCallback(private val handled: Ref.BooleanRef, private val activity: Activity) : WCallback {
    /**
     * A null or non-Boolean argument throws on this cast.
     */
    override fun onCall(out: Any?) {
        onCall(
            out as Boolean
        )
    }

    fun onCall(resultCallback: Boolean, ) {
        if (handled.element) return
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt(
            "", ""
        ) + resultCallback)
        // The flag is set before branching, so any re-entry from the dialog or ads startup is
        // ignored.
        handled.element = true
        if (resultCallback) {
            ThreadUtils.post(Runnable { LocaleDialogHelper.showConfirmDialog(activity, PrivacyCallback()) })
        } else {
            AdsSdkHub.initAds()
        }
    }

}
