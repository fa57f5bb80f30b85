/*
 * Holds shared state for the region check and consent prompt: the callback that IpLookupCallback
 * reports into, the provinces it compares against, and a reader for the device-locale country. It
 * also shows a two-button dialog whose choice reaches a PrivacyCallback as true or false.
 */
package app.geo

import ad.core.OnceConsentCallback
import ad.core.PrivacyCallback
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.LocaleList
import com.example.ad_lib.sdk.bean.WCallback
import strings.StringDecryptor
import java.util.Locale

object LocaleDialogHelper {
    /**
     * Not read or written anywhere in this object.
     */
    @JvmField
    var ipLookupSent: Boolean = false

    /**
     * When this is null, IpLookupCallback's safe calls drop the result silently.
     */
    @JvmField
    var resultCallback: OnceConsentCallback? = null

    // Provinces for which the IP lookup reports a match
    @JvmField
    val regionList: Array<String> = arrayOf(
        StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", "")
    )

    /**
     * Reports the choice before dismissing, so the callback runs while the dialog is still on
     * screen.
     */
    private fun onPositiveClick(callback: WCallback, dialog: DialogInterface, i: Int) {
        callback.onCall(true)
        dialog.dismiss()
    }

    private fun onNegativeClick(callback: WCallback, dialog: DialogInterface, i: Int) {
        callback.onCall(false)
        dialog.dismiss()
    }

    @JvmStatic
    fun getCountryCode(application: Application): String? {
        // The first entry of the locale list is the user's top preference. Its country may be
        // empty: "en" alone yields "", which is returned rather than null.
        val locales: LocaleList = application.resources.configuration.getLocales()
        if (locales.size() > 0) {
            return locales.get(0).country.lowercase(Locale.ENGLISH)
        }
        return null
    }

    @JvmStatic
    fun showConfirmDialog(activity: Activity, callback: PrivacyCallback) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(StringDecryptor.decrypt("", ""))
        builder.setMessage(StringDecryptor.decrypt("", ""))
        // The PrivacyCallback is passed where a WCallback is expected, so both button handlers
        // share one callback.
        builder.setPositiveButton(
            StringDecryptor.decrypt("", ""),
            DialogInterface.OnClickListener { dialog: DialogInterface?, i: Int ->
                onPositiveClick(
                    callback,
                    (dialog)!!, i
                )
            })
        builder.setNegativeButton(
            StringDecryptor.decrypt("", ""),
            DialogInterface.OnClickListener { dialog: DialogInterface?, i: Int ->
                onNegativeClick(
                    callback,
                    (dialog)!!, i
                )
            })
        // Back press and outside touches cannot close the dialog, so it only closes through a
        // button, which always reports a choice.
        builder.setCancelable(false)
        builder.create().show()
    }
}
