/*
 * Handles the reply to an asynchronous OkHttp geolocation request and turns it into one boolean
 * passed to LocaleDialogHelper.resultCallback. A 200 response whose JSON parses to an IpInfo with
 * code 0 and a non-blank nation abbreviation does three things: it stores the province and
 * abbreviation in SharedPrefs, registers a hex digest of the lowercased abbreviation as an Adjust
 * global partner parameter, and reports whether the province is in LocaleDialogHelper.regionList.
 * Every other outcome reports false. These are a missing body, bad JSON, a nonzero code, a blank
 * abbreviation and a non-200 status, and each first registers a digest of the device-locale
 * country instead. The callback is read when the reply arrives, so it must be set before then.
 */
package app.geo

import ad.core.AdsSdkHub
import ad.core.EncryptedBuilderAppender
import app.util.DebugLog
import app.util.JsonUtils
import app.util.SharedPrefs
import billing.CryptoUtils
import com.adjust.sdk.Adjust
import com.example.ad_lib.sdk.bean.IpInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import strings.StringDecryptor
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class IpLookupCallback : Callback {
    /**
     * Network-level failures report false without registering any locale fallback parameter.
     */
    override fun onFailure(call: Call, e: IOException) {
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        LocaleDialogHelper.resultCallback?.onCall(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // Only status 200 counts as success; other 2xx codes such as 204 take the fallback branch.
        if (200 == response.code) {
            val bodyLen = response.body
            // bytes() reads the whole body and closes it; the result is null only when the
            // response carries no body.
            val bytes = bodyLen?.bytes()
            if (bytes == null) {
                // Fall back to the country of the device locale
                val countryCode: String? = LocaleDialogHelper.getCountryCode(AdsSdkHub.application)
                if (countryCode != null) {
                    Adjust.addGlobalPartnerParameter(
                        StringDecryptor.decrypt("", ""),
                        CryptoUtils.digestHex(countryCode)
                    )
                }
                LocaleDialogHelper.resultCallback?.onCall(false)
            } else {
                val json = String(bytes, Charsets.UTF_8)
                val ipInfo = try {
                    // Shared Gson instance, created on first use
                    val gson: Gson = synchronized(JsonUtils::class.java) {
                        if (JsonUtils.gson == null) {
                            JsonUtils.gson = GsonBuilder().create()
                        }
                        JsonUtils.gson!!
                    }
                    gson.fromJson<IpInfo>(
                        json,
                        IpInfo::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    null
                }
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + ipInfo)
                // Code 0 marks a successful lookup; any other code takes the same fallback as a
                // parse failure.
                if (ipInfo != null && ipInfo.code == 0) {
                    val nationEnAbbr: String = ipInfo.data.nation_name_en_abbr
                    if (nationEnAbbr.isNotBlank()) {
                        SharedPrefs.getInstance().put(
                            StringDecryptor.decrypt("", ""),
                            ipInfo.data.province
                        )
                        SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), nationEnAbbr)
                        // Lowercasing with Locale.ENGLISH keeps the digest independent of device
                        // language, so "US" and "us" hash the same. This matches the form
                        // getCountryCode returns on the fallback paths.
                        val global: String = CryptoUtils.digestHex(
                            nationEnAbbr.lowercase(
                                Locale.ENGLISH
                            )
                        )
                        DebugLog.debug(
                            DebugLog.TAG,
                            EncryptedBuilderAppender.appendEncryptedToBuilder(
                                "", "",
                                EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), nationEnAbbr),
                                global
                            ).append(StringDecryptor.decrypt("", "")).append(ipInfo.data.province)
                                .toString()
                        )
                        Adjust.addGlobalPartnerParameter(StringDecryptor.decrypt("", ""), global)
                        // True only when province exactly matches a regionList entry, case
                        // included.
                        LocaleDialogHelper.resultCallback?.onCall(
                            LocaleDialogHelper.regionList.contains(
                                ipInfo.data.province
                            )
                        )
                    } else {
                        // A blank abbreviation is treated like a failed lookup.
                        val countryCode2: String? =
                            LocaleDialogHelper.getCountryCode(AdsSdkHub.application)
                        if (countryCode2 != null) {
                            Adjust.addGlobalPartnerParameter(
                                StringDecryptor.decrypt("", ""),
                                CryptoUtils.digestHex(countryCode2)
                            )
                        }
                        LocaleDialogHelper.resultCallback?.onCall(false)
                    }
                } else {
                    val countryCode3: String? =
                        LocaleDialogHelper.getCountryCode(AdsSdkHub.application)
                    if (countryCode3 != null) {
                        Adjust.addGlobalPartnerParameter(
                            StringDecryptor.decrypt("", ""),
                            CryptoUtils.digestHex(countryCode3)
                        )
                    }
                    LocaleDialogHelper.resultCallback?.onCall(false)
                }
            }
        } else {
            // The body is never read on this path, so closing it here releases the connection.
            response.close()
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            val countryCode4: String? = LocaleDialogHelper.getCountryCode(AdsSdkHub.application)
            if (countryCode4 != null) {
                Adjust.addGlobalPartnerParameter(
                    StringDecryptor.decrypt("", ""),
                    CryptoUtils.digestHex(countryCode4)
                )
            }
            LocaleDialogHelper.resultCallback?.onCall(false)
        }
    }
}
