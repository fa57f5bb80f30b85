/*
 * Works out an identifier for the device and hands it to the analytics SDKs. invoke asks Google
 * Play services for the advertising ID and writes the raw result, or null, into the caller's Ref.
 * It then sets DeviceIdManager.cachedId to the advertising ID when that is usable, otherwise to a
 * value saved in SharedPrefs, otherwise to a newly generated ID that it saves. Only after cachedId
 * is settled does it give Adjust a digest of it and, when AnalyticsHelper.initialized is set, log
 * in to TDAnalytics with it.
 */
package app.util

import android.app.Application
import billing.CryptoUtils
import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import java.io.IOException
import kotlin.jvm.internal.Ref
import strings.StringDecryptor

class AdIdLoader(
    private val application: Application,
    private val adIdRef: Ref.ObjectRef<String?>
) {

    suspend operator fun invoke() {
        // Stays null if the lookup throws. Every catch only logs, so no failure escapes invoke,
        // and the later safe calls lead to the fallback branch.
        var adInfo: AdvertisingIdClient.Info? = null

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application)
        } catch (e: IOException) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        } catch (e: GooglePlayServicesNotAvailableException) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        } catch (e: Exception) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + e)
        }

        DebugLog.debug(
            DebugLog.TAG,
            StringBuilder()
                .append(StringDecryptor.decrypt("", "")).append(adInfo?.id)
                .append(StringDecryptor.decrypt("", ""))
                .append(adInfo?.isLimitAdTrackingEnabled)
                .append(StringDecryptor.decrypt("", ""))
                .toString()
        )

        // The caller sees null here when the lookup failed, even though cachedId still gets a
        // fallback below.
        adIdRef.element = adInfo?.id

        // —— 优先 GAID；为空或为特定值 → 读 Prefs → 生成新 ID → 写 Prefs ——
        if (adIdRef.element.isNullOrEmpty() || adIdRef.element == StringDecryptor.decrypt("", "")) {
            val key = StringDecryptor.decrypt("", "")
            val saved = SharedPrefs.getInstance().preferences
                ?.getString(key, "")
                .orEmpty()

            // A saved value is reused only if it is non-empty and differs from the decoded
            // comparison value; otherwise a new ID is generated and written back.
            if (saved.isNotEmpty() && saved != StringDecryptor.decrypt("", "")) {
                DeviceIdManager.cachedId = saved
            } else {
                val newId = DeviceIdManager.generateDeviceId(application)
                DeviceIdManager.cachedId = newId
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), newId)
            }
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt("", "") + DeviceIdManager.cachedId + StringDecryptor.decrypt("", "")
            )
        } else {
            // 使用真实 GAID 作为 cached_id
            DeviceIdManager.cachedId = adIdRef.element
            SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), adIdRef.element)
        }

        // —— Adjust：把 cached_id 的摘要作为 Partner 参数 ——
        DeviceIdManager.cachedId?.let {
            // Every branch above leaves cachedId non-empty, so this block runs and Adjust receives
            // CryptoUtils.digestHex of the ID rather than the ID itself.
            Adjust.addGlobalPartnerParameter(
                StringDecryptor.decrypt("", ""),
                CryptoUtils.digestHex(it)
            )
        }

        // —— ThinkingData：SDK 已初始化且 cached_id 非空时 login ——
        if (AnalyticsHelper.initialized) {
            val idForTD = DeviceIdManager.getCachedId()
            if (!idForTD.isNullOrEmpty()) {
                TDAnalytics.login(idForTD)
                // Unlike the partner parameter, this callback parameter carries the plain ID, and
                // it is added only when analytics is initialized and the ID is non-empty.
                Adjust.addGlobalCallbackParameter(StringDecryptor.decrypt("", ""), idForTD)
            }
        }
    }
}
