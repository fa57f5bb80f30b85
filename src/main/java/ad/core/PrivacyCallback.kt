/*
 * Applies the user's do-not-sell choice to AppLovin and to the Facebook data processing options,
 * and records a marker in the default shared preferences. It then starts ads and writes a boolean
 * to SharedPrefs. Both branches reach initAds, so ads start whichever choice is made, always after
 * the privacy settings are in place.
 */
package ad.core

import android.preference.PreferenceManager
import app.util.DebugLog
import app.util.SharedPrefs
import com.applovin.sdk.AppLovinPrivacySettings
import com.example.ad_lib.sdk.bean.WCallback
import com.facebook.ads.AdSettings
import strings.StringDecryptor

/**
 * 隐私选择结果回调
 */
class PrivacyCallback : WCallback {
    override fun onCall(out: Any?) {
        // A null or non-Boolean argument throws here, before any SDK setting is changed.
        val doNotSellFlag: Boolean = out as Boolean
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt(
            "", ""
        ) + doNotSellFlag)
        // AppLovin takes the flag as given, in both branches.
        AppLovinPrivacySettings.setDoNotSell(doNotSellFlag, AdsSdkHub.application)
        val preferences = PreferenceManager.getDefaultSharedPreferences(AdsSdkHub.application)
        if (!doNotSellFlag) {
            // An empty array sets no data processing options for Facebook when the user did not
            // opt out.
            AdSettings.setDataProcessingOptions(arrayOf())
            preferences.edit().putString(StringDecryptor.decrypt(
                "", ""
            ), StringDecryptor.decrypt(
                "", ""
            )).apply()
        } else {
            // On opt-out, Facebook gets three options: these two fixed values plus one chosen from
            // a stored preference.
            val firstOption = StringDecryptor.decrypt(
                "", ""
            )
            val secondOption = StringDecryptor.decrypt(
                    "", ""
                )

            // 第三个选项由保存的值映射得到
            AdSettings.setDataProcessingOptions(
                arrayOf(
                    firstOption, secondOption,
                    when (
                        SharedPrefs.getInstance().preferences?.getString(
                            StringDecryptor.decrypt(
                                "", ""
                            ), ""
                        )
                    ) {
                        // The stored value is compared with each branch key in order with equals.
                        // The first match picks the third option, and a value that matches no
                        // branch, including null from a missing preferences object, takes the else
                        // option.
                        StringDecryptor.decrypt(
                            "", ""
                        ) -> StringDecryptor.decrypt(
                            "", ""
                        )

                        StringDecryptor.decrypt(
                            "", ""
                        ) -> StringDecryptor.decrypt(
                            "", ""
                        )

                        StringDecryptor.decrypt(
                            "", ""
                        ) -> StringDecryptor.decrypt(
                            "", ""
                        )

                        StringDecryptor.decrypt(
                            "", ""
                        ) -> StringDecryptor.decrypt(
                            "", ""
                        )

                        StringDecryptor.decrypt(
                            "", ""
                        ) -> StringDecryptor.decrypt(
                            "", ""
                        )

                        StringDecryptor.decrypt(
                            "", ""
                        ) ->
                            StringDecryptor.decrypt(
                                "", ""
                            )

                        StringDecryptor.decrypt(
                            "", ""
                        ) ->
                            StringDecryptor.decrypt(
                                "", ""
                            )

                        else ->
                            StringDecryptor.decrypt(
                                "", ""
                            )
                    },
                )
            )
            // This marker goes to the platform default preferences, not to the SharedPrefs wrapper
            // that supplied the value for the when.
            preferences.edit().putString(StringDecryptor.decrypt(
                "", ""
            ), StringDecryptor.decrypt(
                "", ""
            )).apply()

        }
        // Ads are started only after both SDKs have received the privacy settings above.
        AdsSdkHub.initAds()
        // This boolean is written last, after initAds has already been called.
        SharedPrefs.getInstance().put(StringDecryptor.decrypt(
            "", ""
        ), true)

    }

}
