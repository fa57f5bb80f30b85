package ad.core

import ad.core.AdManager2 as AdManager
import android.preference.PreferenceManager
import app.util.DebugLog as Prefs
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
        val doNotSellFlag: Boolean = out as Boolean
        Prefs.debug(Prefs.TAG, StringDecryptor.decrypt(
            "", ""
        ) + doNotSellFlag)
        AppLovinPrivacySettings.setDoNotSell(doNotSellFlag, AdManager.application)
        val preferences = PreferenceManager.getDefaultSharedPreferences(AdManager.application)
        if (!doNotSellFlag) {
            AdSettings.setDataProcessingOptions(arrayOf())
            preferences.edit().putString(StringDecryptor.decrypt(
                "", ""
            ), StringDecryptor.decrypt(
                "", ""
            )).apply()
        } else {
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
            preferences.edit().putString(StringDecryptor.decrypt(
                "", ""
            ), StringDecryptor.decrypt(
                "", ""
            )).apply()

        }
        AdManager.initAds()
        SharedPrefs.getInstance().put(StringDecryptor.decrypt(
            "", ""
        ), true)

    }

}
