/*
 * Fills a diagnostic screen with facts about the host app and its ad SDK setup, all during
 * onViewCreated. Package data comes from PackageManager and AppInfoUtils, native folders and ELF
 * alignment come from scans of the APK, and the device id comes from DeviceIdManager's cache. Only
 * when AdsSdkHub.loadSdkConfig returns a config are its tracking, ad network and ad position
 * settings shown. Copy buttons put values on the clipboard, and two buttons write or clear four
 * SharedPrefs entries, then refill the Adjust fields from WCommercialSDK's getters.
 */
package com.example.ad_lib.test

import strings.StringDecryptor

import ad.core.AdsSdkHub
import ad.core.EncryptedBuilderAppender

import app.util.ApkInspector
import app.util.AppInfoUtils
import app.util.DebugLog
import app.util.DeviceIdManager
import app.util.ElfAlignChecker
import app.util.JsonUtils
import app.util.SharedPrefs

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.adjust.sdk.Adjust
import com.example.ad_lib.R
import com.example.ad_lib.sdk.WCommercialSDK
import com.facebook.FacebookSdk

/**
 * Holds no state of its own; each view is looked up by id when needed, so every id used below must
 * exist in wsdk_fragment_one or the property access on the lookup result throws.
 */
class FragmentOne : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 填充布局
        return inflater.inflate(R.layout.wsdk_fragment_one, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no context the method returns at once and every view keeps the text from the
        // layout.
        val ctx = context?:return
        // Probes for a class by name; any Exception, such as ClassNotFoundException, is logged and
        // yields false, and the result picks one of two status texts below.
        val adsAdapterExist = try {
            Class.forName(StringDecryptor.decrypt("", ""))
            true
        } catch (e: Exception) {
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            false
        }
        // Concatenating the Boolean appends its literal text, so the log line ends in "true" or
        // "false".
        val adsAdapterExistMsg = StringDecryptor.decrypt("", "") + adsAdapterExist
        DebugLog.debug(DebugLog.TAG, adsAdapterExistMsg)
        val adAppicTips = if (adsAdapterExist) StringDecryptor.decrypt("", "") else StringDecryptor.decrypt("", "")
        view.findViewById<TextView>(R.id.tv_ad_appic_status).text = adAppicTips
        // 显示SDK 版本
        view.findViewById<TextView>(R.id.tv_sdk_version).text = WCommercialSDK.getSDKVersionName(ctx)
        // 显示App 名称
        view.findViewById<TextView>(R.id.tv_app_name).text = try {
            // If the package lookup fails, the label is null and the TextView shows empty text.
            ctx.packageManager.getApplicationInfo(ctx.packageName, 0).let { it ->
                ctx.packageManager.getApplicationLabel(it).toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        // 显示 Version Name
        val versionName = try {
            // A failed lookup or a null versionName is rendered by the template below as "null",
            // e.g. "null(12)" instead of "1.2.0(12)".
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        view.findViewById<TextView>(R.id.tv_app_version).text = "$versionName(${AppInfoUtils.getVersionCode(ctx)})"
        // 显示 App Package Name
        view.findViewById<TextView>(R.id.tv_package).text = ctx.packageName
        // The listener reads ctx.packageName at click time, not at setup.
        view.findViewById<Button>(R.id.bt_package_copy).setOnClickListener {
            AppInfoUtils.copyToClipboard(ctx, StringDecryptor.decrypt("", ""), ctx.packageName)
        }
        // 显示 App Size
        view.findViewById<TextView>(R.id.tv_app_size).text = AppInfoUtils.getApkSizeMb(ctx).toString() + StringDecryptor.decrypt("", "")
        // 显示 App兼容处理器
        val apkArchList = mutableListOf<String>()
        // The four folder checks are independent, so the list can hold zero to four entries;
        // toString renders them as "[a, b]", or "[]" when none match.
        if (ApkInspector.hasApkFolder(ctx, StringDecryptor.decrypt("", ""))) {
            apkArchList += StringDecryptor.decrypt("", "")
        }
        if (ApkInspector.hasApkFolder(ctx, StringDecryptor.decrypt("", ""))) {
            apkArchList += StringDecryptor.decrypt("", "")
        }
        if (ApkInspector.hasApkFolder(ctx, StringDecryptor.decrypt("", ""))) {
            apkArchList += StringDecryptor.decrypt("", "")
        }
        if (ApkInspector.hasApkFolder(ctx, StringDecryptor.decrypt("", ""))) {
            apkArchList += StringDecryptor.decrypt("", "")
        }
        view.findViewById<TextView>(R.id.tv_app_arch).text = apkArchList.toString()

        // 16K 兼容
        val elfAlignChecker = ElfAlignChecker.scanApk(ctx)
        // An empty pending collection after the scan means the screen reports compatibility;
        // otherwise each pending entry is logged with its value from index.
        if (elfAlignChecker.pending.isEmpty()) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            val tips16k = StringDecryptor.decrypt("", "")
            view.findViewById<TextView>(R.id.tv_app_16_page_size).text = tips16k
        } else {
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            elfAlignChecker.pending.forEach {
                // index[it] may be absent for an entry, in which case StringBuilder.append writes
                // "null".
                DebugLog.error(DebugLog.TAG, EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), it)
                    .append(StringDecryptor.decrypt("", "")).append(elfAlignChecker.index[it]).toString())
            }
            // The pending collection is shown through its toString, e.g. "[a, b]" followed by the
            // closing parenthesis.
            view.findViewById<TextView>(R.id.tv_app_16_page_size).text = StringDecryptor.decrypt("", "") + "${elfAlignChecker.pending})"
        }
        // target version
        view.findViewById<TextView>(R.id.tv_app_target).text = AppInfoUtils.getTargetSdkVersion(ctx).toString()
        // min version
        view.findViewById<TextView>(R.id.tv_app_min).text = AppInfoUtils.getMinSdkVersion(ctx).toString()
        // compile version
        view.findViewById<TextView>(R.id.tv_app_compile).text = StringDecryptor.decrypt("", "")

        val tvGaid = view.findViewById<TextView>(R.id.tv_gaid)
        // getCachedId may return null, leaving the view empty; the copy button below falls back to
        // an empty string.
        tvGaid.text = DeviceIdManager.getCachedId()
        view.findViewById<Button>(R.id.tv_gaid_copy).setOnClickListener {  AppInfoUtils.copyToClipboard(ctx, StringDecryptor.decrypt("", ""), DeviceIdManager.getCachedId()?:"") }
        // SDk 配置
        AdsSdkHub.loadSdkConfig()?.let {
            // 签名
            view.findViewById<TextView>(R.id.tv_sdk_sign).text = it.fool?.joinToString(prefix = "", postfix = "", separator = "\n\n") { s -> s.formatFoolLine()}
            // The listener captures this config object and serializes it on each click; a null
            // result from toJson copies an empty string.
            view.findViewById<Button>(R.id.bt_copy_sdk_config).setOnClickListener { _ ->
                AppInfoUtils.copyToClipboard(ctx, StringDecryptor.decrypt("", ""), JsonUtils.toJson(it)?:"")
            }
            // Platform Id
            view.findViewById<TextView>(R.id.tv_platform_id).text = it.requestConfig.app_id
            // The app id is read from the captured config at click time.
            view.findViewById<Button>(R.id.bt_app_id_copy).setOnClickListener { v -> AppInfoUtils.copyToClipboard(ctx, StringDecryptor.decrypt("", ""), it.requestConfig.app_id) }
            // privacy url
            view.findViewById<TextView>(R.id.tv_url_terms).text = it.urlOfTerms
            view.findViewById<TextView>(R.id.tv_url_privacy).text = it.urlOfPrivacy
            // TA
            view.findViewById<TextView>(R.id.tv_ta_app_id).text = it.thConfig?.app_id
            view.findViewById<TextView>(R.id.tv_ta_url).text = it.thConfig?.server_url
            //Adjust
            view.findViewById<TextView>(R.id.tv_adjust_app_token).text = it.ajConfig.token
            view.findViewById<TextView>(R.id.tv_adjust_iap_token).text = it.gpConfig.adjust_event_key
            // The callback fills the attribution text and the four editable fields only when
            // Adjust delivers attribution, so these views stay as laid out until then.
            Adjust.getAttribution { attribution ->
                view.findViewById<TextView>(R.id.tv_adjust_attribution).text = attribution.toString()
                view.findViewById<EditText>(R.id.et_adjust_network).setText(WCommercialSDK.getNetwork())
                view.findViewById<EditText>(R.id.et_adjust_campaign).setText(WCommercialSDK.getCampaign())
                view.findViewById<EditText>(R.id.et_adjust_adgroup).setText(WCommercialSDK.getAdgroup())
                view.findViewById<EditText>(R.id.et_adjust_creative).setText(WCommercialSDK.getCreative())
            }
            // Saves the trimmed text of the four fields under four keys, one per field in the same
            // order; the toast shows only when its message is not blank.
            view.findViewById<Button>(R.id.bt_fix_adjust_info).setOnClickListener { v -> // 修改 Adjust 归因数据
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), view.findViewById<EditText>(R.id.et_adjust_network).text.toString().trim())
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), view.findViewById<EditText>(R.id.et_adjust_campaign).text.toString().trim())
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), view.findViewById<EditText>(R.id.et_adjust_adgroup).text.toString().trim())
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), view.findViewById<EditText>(R.id.et_adjust_creative).text.toString().trim())
                StringDecryptor.decrypt("", "").takeIf { s -> s.isNotBlank() }?.let { Toast.makeText(AdsSdkHub.application, it, Toast.LENGTH_SHORT).show() }
            }
            // Writes an empty string to the same four keys, then refills the fields from
            // WCommercialSDK so they show what it reports after the reset.
            view.findViewById<Button>(R.id.bt_recovery_adjust_info).setOnClickListener { v -> // 恢复 Adjust 归因数据
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), "")
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), "")
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), "")
                SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), "")
                view.findViewById<EditText>(R.id.et_adjust_network).setText(WCommercialSDK.getNetwork())
                view.findViewById<EditText>(R.id.et_adjust_campaign).setText(WCommercialSDK.getCampaign())
                view.findViewById<EditText>(R.id.et_adjust_adgroup).setText(WCommercialSDK.getAdgroup())
                view.findViewById<EditText>(R.id.et_adjust_creative).setText(WCommercialSDK.getCreative())
                StringDecryptor.decrypt("", "").takeIf { s -> s.isNotBlank() }?.let { Toast.makeText(AdsSdkHub.application, it, Toast.LENGTH_SHORT).show() }
            }
            // Facebook
            view.findViewById<TextView>(R.id.tv_fb_status).text = if (FacebookSdk.isInitialized()) StringDecryptor.decrypt("", "") else StringDecryptor.decrypt("", "")
            // These three values, and the one for the AdMob field below, come from manifest
            // meta-data through AppInfoUtils.
            view.findViewById<TextView>(R.id.tv_fb_appid).text = AppInfoUtils.getMetaDataString(ctx, StringDecryptor.decrypt("", ""))
            view.findViewById<TextView>(R.id.tv_fb_scheme).text = AppInfoUtils.getMetaDataString(ctx, StringDecryptor.decrypt("", ""))
            view.findViewById<TextView>(R.id.tv_fb_client_token).text = AppInfoUtils.getMetaDataString(ctx, StringDecryptor.decrypt("", ""))
            view.findViewById<TextView>(R.id.tv_max_sdk_key).text = it.maxAppKey
            view.findViewById<TextView>(R.id.tv_admob_appid).text = AppInfoUtils.getMetaDataString(ctx, StringDecryptor.decrypt("", ""))
            // Each position list is joined with one separator; a null list shows an empty string
            // instead of null text. The three lines below follow the same pattern.
            view.findViewById<TextView>(R.id.tv_ad_rv_pos).text = it.rewardAdPos?.joinToString(separator = StringDecryptor.decrypt("", "")) { pos -> pos.formatRewardPos() } ?: ""
            view.findViewById<TextView>(R.id.tv_ad_inter_pos).text = it.interAdPos?.joinToString(separator = StringDecryptor.decrypt("", "")) { pos -> pos.formatInterPos() } ?: ""
            view.findViewById<TextView>(R.id.tv_ad_banner_pos).text = it.bannerAdPos?.joinToString(separator = StringDecryptor.decrypt("", "")) { pos -> pos.formatBannerPos() } ?: ""
            view.findViewById<TextView>(R.id.tv_ad_native_pos).text = it.nativeAdPos?.joinToString(separator = StringDecryptor.decrypt("", "")) { pos -> pos.formatNativePos() } ?: ""
        }
    }

    /**
     * Returns its receiver unchanged, so each joined sign entry shows exactly as stored in the
     * config.
     */
    private fun String.formatFoolLine(): CharSequence {
        return this
    }

    /**
     * Identity formatter; reward positions display as stored.
     */
    private fun String.formatRewardPos(): CharSequence {
        return this
    }

    /**
     * Identity formatter; interstitial positions display as stored.
     */
    private fun String.formatInterPos(): CharSequence {
        return this
    }

    /**
     * Identity formatter; banner positions display as stored.
     */
    private fun String.formatBannerPos(): CharSequence {
        return this
    }

    /**
     * Identity formatter; native positions display as stored.
     */
    private fun String.formatNativePos(): CharSequence {
        return this
    }
}
