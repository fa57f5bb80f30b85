/*
 * A debug panel fragment that shows the ad SDK's state and cached ad slots and lets the user
 * trigger ad actions by hand. onViewCreated fills the info labels from AdController and
 * AdManager.adCache, sets the per-type ad-removal checkboxes from WCommercialSDK, and wires
 * buttons to companion click handlers that forward to WCommercialSDK. A single coroutine job runs
 * DelayedViewTask on the main dispatcher; it starts in onViewCreated, restarts in onResume, and is
 * cancelled in onPause and onDestroyView. The level-win button reads a number from a text field at
 * click time and reports it to the SDK.
 */
package com.example.ad_lib.test

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.message.StringAppender
import app.util.DebugLog
import strings.StringDecryptor
import ad.core.AdController
import ad.core.AdManager
import ad.core.EncryptedBuilderAppender
import ads.panel.DelayedViewTask
import ads.panel.AdAllCheckListener
import ads.panel.AdBannerCheckListener
import ads.panel.AdInsertCheckListener
import ads.panel.AdNativeCheckListener
import ads.panel.AdRewardCheckListener
import ads.panel.AdSplashCheckListener
import com.example.ad_lib.R
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.enums.AdBanType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FragmentTwo : Fragment() {

    /**
     * Holds the one running DelayedViewTask coroutine, or null. Every start cancels the previous
     * job first, so at most one launched by this fragment is active at a time.
     */
    var scopeJob: Job? = null
    /**
     * Set from the inflated layout in onCreateView; the same view is returned to the fragment
     * framework.
     */
    var rootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.wsdk_fragment_two, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Labels and buttons are bound first, then checkboxes, then the level button. Each binder
        // looks up its own views from the given root, so none depends on another having run.
        bindAdInfo(view)
        bindAdCheckBoxes(view)
        bindLevelWinButton(view)

        // Cancels any job left from an earlier view, so two tasks never run against the same
        // fragment.
        scopeJob?.cancel()
        // This scope is not tied to the fragment lifecycle, so the cancels in onPause and
        // onDestroyView are the only things that stop it. The launched coroutine's own scope is
        // passed to invokeSuspend.
        scopeJob = CoroutineScope(Dispatchers.Main).launch {
            DelayedViewTask(this@FragmentTwo).invokeSuspend(this)
        }
    }

    override fun onDestroyView() {
        // Cancels and clears the job before the view is released, so the task stops before the
        // view goes away.
        scopeJob?.cancel()
        scopeJob = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // On a normal first show, onViewCreated launches a job and then onResume cancels it and
        // launches a fresh one. This keeps a single live job and restarts it each time the
        // fragment returns to the foreground.
        scopeJob?.cancel()
        scopeJob = CoroutineScope(Dispatchers.Main).launch {
            DelayedViewTask(this@FragmentTwo).invokeSuspend(this)
        }
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
    }

    override fun onPause() {
        super.onPause()
        // Stops the task while the fragment is not in the foreground; onResume starts it again.
        scopeJob?.cancel()
        scopeJob = null
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
    }

    /**
     * Reads the current removal flag for each of the five ad types and mirrors them into the
     * checkboxes before attaching the listeners.
     */
    fun bindAdCheckBoxes(view: View) {
        val r = WCommercialSDK.isRemoveAd(AdBanType.REWARD)
        val i = WCommercialSDK.isRemoveAd(AdBanType.INSERT)
        val b = WCommercialSDK.isRemoveAd(AdBanType.BANNER)
        val s = WCommercialSDK.isRemoveAd(AdBanType.SPLASH)
        val n = WCommercialSDK.isRemoveAd(AdBanType.NATIVE)

        val checkAll = view.findViewById<CheckBox>(R.id.cb_all)
        val checkReward = view.findViewById<CheckBox>(R.id.cb_reward)
        val checkInter = view.findViewById<CheckBox>(R.id.cb_inter)
        val checkBanner = view.findViewById<CheckBox>(R.id.cb_banner)
        val checkSplash = view.findViewById<CheckBox>(R.id.cb_splash)
        val checkNative = view.findViewById<CheckBox>(R.id.cb_native)

        // The "all" box is checked only when every type is removed. For example, reward, insert,
        // banner and splash true with native false gives false.
        val allSelected = r && i && b && s && n

        // The states are set before any listener from this call is attached, so these assignments
        // do not run the new listeners.
        checkAll.isChecked = allSelected
        checkReward.isChecked = r
        checkInter.isChecked = i
        checkBanner.isChecked = b
        checkSplash.isChecked = s
        checkNative.isChecked = n

        // Each listener receives the flag it started from, this fragment and the root view.
        checkAll.setOnCheckedChangeListener(AdAllCheckListener(allSelected, this, view))
        checkReward.setOnCheckedChangeListener(AdRewardCheckListener(r, this, view))
        checkInter.setOnCheckedChangeListener(AdInsertCheckListener(i, this, view))
        checkBanner.setOnCheckedChangeListener(AdBannerCheckListener(b, this, view))
        checkSplash.setOnCheckedChangeListener(AdSplashCheckListener(s, this, view))
        checkNative.setOnCheckedChangeListener(AdNativeCheckListener(n, this, view))
    }

    /**
     * If the fragment has no context, it returns before filling any label or wiring any
     * show/remove button.
     */
    fun bindAdInfo(view: View) {
        if (context == null) return

        view.findViewById<TextView>(R.id.tv_ad_sdk).text =
            StringDecryptor.decrypt("", "")

        // Shows the name of the SDK's current initialization state.
        view.findViewById<TextView>(R.id.tv_ad_sdk_statu).text = AdController.initState.name

        view.findViewById<TextView>(R.id.tv_ad_debug).text =
            StringDecryptor.decrypt("", "")

        // The same id was read as a TextView just above; Button extends TextView, so both lookups
        // resolve to the one view.
        view.findViewById<Button>(R.id.tv_ad_debug)
            .setOnClickListener(::onDebuggerClick)

        // Only the first two slots of each ad type have views
        for ((key, value) in AdManager.adCache) {
            // Each cache entry goes to the first branch whose decrypted key equals the map key.
            // The branches fill the reward, interstitial, native and banner views in that order,
            // and a key matching none is skipped.
            when (key) {
                StringDecryptor.decrypt("", "") -> {
                    // The list index picks the slot. Price comes from the loader's bid; with no
                    // loader it is null, and append writes that as the text null.
                    for ((index, adInfo) in value.withIndex()) {
                        val config = adInfo.config
                        val price = adInfo.adLoader?.bidPrice
                        val network = adInfo.tag

                        // Index 0 fills the pos1 views and index 1 fills the pos2 views; higher
                        // indexes match neither case and change nothing.
                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_ad_rv_pos1).text =
                                    config.adPosition
                                // A loaded ad shows the network tag, a decrypted text, the bid
                                // price and a closing parenthesis. An unloaded ad shows a
                                // decrypted text, its label and a closing parenthesis.
                                view.findViewById<TextView>(R.id.tv_ad_rv_pos1_desc).text =
                                    if (adInfo.isLoaded()) {
                                        EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), network)
                                            .append(StringDecryptor.decrypt("", "")).append(price).append(')').toString()
                                    } else {
                                        StringAppender.appendAndBuild(StringBuilder().append(StringDecryptor.decrypt("", "")), adInfo.label, ')')
                                    }
                            }
                            1 -> {
                                view.findViewById<TextView>(R.id.tv_ad_rv_pos2).text =
                                    config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_rv_pos2_desc).text =
                                    if (adInfo.isLoaded()) {
                                        EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), network)
                                            .append(StringDecryptor.decrypt("", "")).append(price).append(')').toString()
                                    } else {
                                        StringAppender.appendAndBuild(StringBuilder().append(StringDecryptor.decrypt("", "")), adInfo.label, ')')
                                    }
                            }
                        }
                    }
                }
                // Same per-slot layout as the branch above, written into the interstitial views.
                StringDecryptor.decrypt("", "") -> {
                    for ((index, adInfo) in value.withIndex()) {
                        val config = adInfo.config
                        val price = adInfo.adLoader?.bidPrice
                        val network = adInfo.tag

                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_ad_inter_pos1).text =
                                    config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_inter_pos1_desc).text =
                                    if (adInfo.isLoaded()) {
                                        EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), network)
                                            .append(StringDecryptor.decrypt("", "")).append(price).append(')').toString()
                                    } else {
                                        StringAppender.appendAndBuild(StringBuilder().append(StringDecryptor.decrypt("", "")), adInfo.label, ')')
                                    }
                            }
                            1 -> {
                                view.findViewById<TextView>(R.id.tv_ad_inter_pos2).text =
                                    config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_inter_pos2_desc).text =
                                    if (adInfo.isLoaded()) {
                                        EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), network)
                                            .append(StringDecryptor.decrypt("", "")).append(price).append(')').toString()
                                    } else {
                                        StringAppender.appendAndBuild(StringBuilder().append(StringDecryptor.decrypt("", "")), adInfo.label, ')')
                                    }
                            }
                        }
                    }
                }
                // Same per-slot layout, written into the native views.
                StringDecryptor.decrypt("", "") -> {
                    for ((index, adInfo) in value.withIndex()) {
                        val config = adInfo.config
                        val price = adInfo.adLoader?.bidPrice
                        val network = adInfo.tag

                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_ad_native_pos1).text =
                                    config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_native_pos1_desc).text =
                                    if (adInfo.isLoaded()) {
                                        EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), network)
                                            .append(StringDecryptor.decrypt("", "")).append(price).append(')').toString()
                                    } else {
                                        StringAppender.appendAndBuild(StringBuilder().append(StringDecryptor.decrypt("", "")), adInfo.label, ')')
                                    }
                            }
                            1 -> {
                                view.findViewById<TextView>(R.id.tv_ad_native_pos2).text =
                                    config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_native_pos2_desc).text =
                                    if (adInfo.isLoaded()) {
                                        EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), network)
                                            .append(StringDecryptor.decrypt("", "")).append(price).append(')').toString()
                                    } else {
                                        StringAppender.appendAndBuild(StringBuilder().append(StringDecryptor.decrypt("", "")), adInfo.label, ')')
                                    }
                            }
                        }
                    }
                }
                // Same per-slot layout, written into the banner views.
                StringDecryptor.decrypt("", "") -> {
                    for ((index, adInfo) in value.withIndex()) {
                        val config = adInfo.config
                        val price = adInfo.adLoader?.bidPrice
                        val network = adInfo.tag

                        when (index) {
                            0 -> {
                                view.findViewById<TextView>(R.id.tv_ad_banner_pos1).text =
                                    config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_banner_pos1_desc).text =
                                    if (adInfo.isLoaded()) {
                                        EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), network)
                                            .append(StringDecryptor.decrypt("", "")).append(price).append(')').toString()
                                    } else {
                                        StringAppender.appendAndBuild(StringBuilder().append(StringDecryptor.decrypt("", "")), adInfo.label, ')')
                                    }
                            }
                            1 -> {
                                view.findViewById<TextView>(R.id.tv_ad_banner_pos2).text =
                                    config.adPosition
                                view.findViewById<TextView>(R.id.tv_ad_banner_pos2_desc).text =
                                    if (adInfo.isLoaded()) {
                                        EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), network)
                                            .append(StringDecryptor.decrypt("", "")).append(price).append(')').toString()
                                    } else {
                                        StringAppender.appendAndBuild(StringBuilder().append(StringDecryptor.decrypt("", "")), adInfo.label, ')')
                                    }
                            }
                        }
                    }
                }
            }
        }

        // Each show/remove button is bound to a companion handler by function reference; the
        // handlers hold no reference to the fragment.
        view.findViewById<Button>(R.id.tv_rv_show)
            .setOnClickListener(::onRewardShowClick)
        view.findViewById<Button>(R.id.tv_inter_show)
            .setOnClickListener(::onInterShowClick)
        view.findViewById<Button>(R.id.tv_ad_banner_show)
            .setOnClickListener(::onBannerShowClick)
        view.findViewById<Button>(R.id.tv_ad_banner_remove)
            .setOnClickListener(::onBannerRemoveClick)
        view.findViewById<Button>(R.id.tv_ad_native_show)
            .setOnClickListener(::onNativeShowClick)
        view.findViewById<Button>(R.id.tv_ad_native_remove)
            .setOnClickListener(::onNativeRemoveClick)
    }

    companion object {
        @JvmField
        var adDebugStep = 0

        /**
         * Each handler below ignores the clicked view and makes one WCommercialSDK call.
         */
        private fun onNativeRemoveClick(v: View) {
            WCommercialSDK.hideNative()
        }

        private fun onNativeShowClick(v: View) {
            // Passes zero for all three arguments.
            WCommercialSDK.showNative(0, 0, 0)
        }

        private fun onBannerRemoveClick(v: View) {
            WCommercialSDK.hideBannerAd()
        }

        private fun onBannerShowClick(v: View) {
            // Passes zero and false as its two arguments.
            WCommercialSDK.showBannerAd(0, false)
        }

        private fun onInterShowClick(v: View) {
            WCommercialSDK.showInterAd()
        }

        private fun onRewardShowClick(v: View) {
            WCommercialSDK.showRewardAd()
        }

        private fun onDebuggerClick(v: View) {
            WCommercialSDK.showMaxMediationDebugger()
        }

        /**
         * Captures the root view so the click reads the text field's value at click time, not at
         * bind time.
         */
        fun bindLevelWinButton(view: View) {
            view.findViewById<Button>(R.id.tv_lv_win).setOnClickListener { btnLvWin ->
                onLevelWinClick(view, btnLvWin)
            }
        }

        private fun onLevelWinClick(view: View, btnLvWin: View) {
            // The text is trimmed, then parsed as an Int. For example, " 12 " gives 12 and "-3"
            // gives -3, while empty text, "abc" or "12.5" give null and the method returns without
            // calling the SDK.
            val lvId = view.findViewById<EditText>(R.id.et_level_id).text.trim().toString().toIntOrNull() ?: return
            WCommercialSDK.setLevelWin(lvId)
        }
    }
}
