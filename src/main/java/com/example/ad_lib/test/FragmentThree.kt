/*
 * Builds a test screen for the SDK's billing, vibration, review and logging calls. setupViews
 * reads PurchaseTracker state to fill two status labels and three product spinners, then binds
 * every button and the log checkbox to private handlers. The three purchase handlers share the
 * public productId field and need an activity from AdsSdkHub.cachedRef. While either is missing, a
 * click does nothing. The vibration handlers read their text fields only at click time, parse
 * them, and show parse errors as toasts instead of throwing.
 */
package com.example.ad_lib.test

import strings.StringDecryptor

import ad.core.AdsSdkHub

import billing.PurchaseTracker

import ads.panel.SpinnerDebugListener
import ads.panel.SpinnerSelectListener
import ads.panel.SpinnerTraceListener

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.example.ad_lib.R
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.enums.SkuProductType

class FragmentThree : Fragment() {

    companion object {
        @JvmField
        var counter = 0
    }

    /**
     * Read by all three purchase handlers, and while it is null their clicks are ignored. The
     * spinner listeners are given this fragment.
     */
    @JvmField
    var productId: String? = null

    /**
     * attachToRoot is false, so the fragment manager adds the view itself and container only
     * supplies layout parameters.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.wsdk_fragment_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView, so every findViewById lookup sees the inflated
        // layout.
        setupViews(view)
    }

    fun setupViews(view: View) {
        // When the fragment has no context, setup stops here and no label, spinner or button is
        // bound.
        val context = context ?: return
        view.findViewById<TextView>(R.id.tv_billing_need).text = if (PurchaseTracker.trackingEnabled) StringDecryptor.decrypt("", "") else StringDecryptor.decrypt("", "")
        // The billing listener is only set once the tracker has been initialized
        val isServiceReady = if (PurchaseTracker.initialized) PurchaseTracker.listener.isBillingReady else false
        // Shows the ready text only if the tracker is initialized and its listener reports billing
        // ready. Otherwise it shows the other text.
        view.findViewById<TextView>(R.id.tv_billing_service_status).text = if (isServiceReady) StringDecryptor.decrypt("", "") else StringDecryptor.decrypt("", "")

        val productInfoList = PurchaseTracker.productInfoList
        // Products are split by identity comparison on the type. For example, two consumables and
        // one subscription give this spinner two entries, the non-consumable spinner none, and the
        // subscription spinner one.
        val consumeList = productInfoList.filter { it.skuProductType === SkuProductType.CONSUMABLE }.map { it.product }
        val consumeSpinner = view.findViewById<Spinner>(R.id.sp_consume_product)
        ArrayAdapter(context, android.R.layout.simple_spinner_item, consumeList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            consumeSpinner.adapter = this
        }
        // Each spinner gets its own listener class, and each listener holds a reference to this
        // fragment.
        consumeSpinner.onItemSelectedListener = SpinnerSelectListener(this)

        val nonConsumeList = productInfoList.filter { it.skuProductType === SkuProductType.NON_CONSUMABLE }.map { it.product }
        val nonConsumeSpinner = view.findViewById<Spinner>(R.id.sp_non_consume_product)
        ArrayAdapter(context, android.R.layout.simple_spinner_item, nonConsumeList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            nonConsumeSpinner.adapter = this
        }
        nonConsumeSpinner.onItemSelectedListener = SpinnerTraceListener(this)

        val subscriptionList = productInfoList.filter { it.skuProductType === SkuProductType.SUBSCRIPTION }.map { it.product }
        val subscriptionSpinner = view.findViewById<Spinner>(R.id.sp_sub_product)
        ArrayAdapter(context, android.R.layout.simple_spinner_item, subscriptionList).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            subscriptionSpinner.adapter = this
        }
        subscriptionSpinner.onItemSelectedListener = SpinnerDebugListener(this)

        view.findViewById<TextView>(R.id.tv_consume_purchase).setOnClickListener { onConsumeClick(it) }
        view.findViewById<TextView>(R.id.tv_non_consume_purchase).setOnClickListener { onNonConsumeClick(it) }
        view.findViewById<TextView>(R.id.tv_sub_purchase).setOnClickListener { onSubscribeClick(it) }

        // The root view and setup context are captured, so the handlers can find the input fields
        // when clicked.
        view.findViewById<View>(R.id.bt_vibrate_short).setOnClickListener { onVibrateShortClick(view, context, it) }
        view.findViewById<View>(R.id.bt_vibrate_long).setOnClickListener { onVibrateLongClick(view, context, it) }
        view.findViewById<View>(R.id.bt_cancel_vibrate).setOnClickListener { onCancelVibrateClick(it) }

        view.findViewById<View>(R.id.bt_review).setOnClickListener { onReviewClick(it) }

        view.findViewById<CheckBox>(R.id.cb_log).apply {
            // The checkbox is set from the shared flag before its listener is attached, so this
            // initial value does not call onLogCheckedChanged.
            isChecked = AdsSdkHub.verboseLog
            setOnCheckedChangeListener { buttonView, isChecked -> onLogCheckedChanged(buttonView, isChecked) }
        }
    }

    private fun onConsumeClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // This uses the hub's cached activity, not the fragment's own. If cachedRef yields
        // nothing, the click is dropped.
        val activity = AdsSdkHub.cachedRef.get() ?: return
        productId?.let { id -> WCommercialSDK.purchase(activity, id) }
    }

    private fun onNonConsumeClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val activity = AdsSdkHub.cachedRef.get() ?: return
        productId?.let { id -> WCommercialSDK.purchase(activity, id) }
    }

    private fun onSubscribeClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val activity = AdsSdkHub.cachedRef.get() ?: return
        // Same guards as the other purchase buttons, but it calls subscribe instead of purchase.
        productId?.let { id -> WCommercialSDK.subscribe(activity, id) }
    }

    private fun onVibrateShortClick(view: View, context: Context, @Suppress("UNUSED_PARAMETER") it: View) {
        val timeMillisEditText = view.findViewById<EditText>(R.id.et_vibrate_short_time)
        val timeMillisStr = timeMillisEditText.text.toString()
        // Each empty field stops the handler with a toast before anything is parsed.
        if (TextUtils.isEmpty(timeMillisStr)) {
            Toast.makeText(context, StringDecryptor.decrypt("", ""), Toast.LENGTH_SHORT).show()
            return
        }
        val amplitudeEditText = view.findViewById<EditText>(R.id.et_vibrate_short_amplitude)
        val amplitudeStr = amplitudeEditText.text.toString()
        if (TextUtils.isEmpty(amplitudeStr)) {
            Toast.makeText(context, StringDecryptor.decrypt("", ""), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Non-numeric or out-of-range text, such as "12a" or an amplitude of "3000000000",
            // throws NumberFormatException here. The exception message is shown as a toast.
            WCommercialSDK.vibrate(timeMillisStr.toLong(), amplitudeStr.toInt())
        } catch (e: NumberFormatException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onVibrateLongClick(view: View, context: Context, @Suppress("UNUSED_PARAMETER") it: View) {
        val patternEditText = view.findViewById<EditText>(R.id.et_vibrate_long_pattern)
        val patternStr = patternEditText.text.toString()
        if (TextUtils.isEmpty(patternStr)) {
            Toast.makeText(context, StringDecryptor.decrypt("", ""), Toast.LENGTH_SHORT).show()
            return
        }
        val amplitudesEditText = view.findViewById<EditText>(R.id.et_vibrate_long_amplitudes)
        val amplitudesStr = amplitudesEditText.text.toString()
        if (TextUtils.isEmpty(amplitudesStr)) {
            Toast.makeText(context, StringDecryptor.decrypt("", ""), Toast.LENGTH_SHORT).show()
            return
        }
        val isRepeatEditText = view.findViewById<EditText>(R.id.et_vibrate_long_isRepeat)
        val isRepeatStr = isRepeatEditText.text.toString()
        if (TextUtils.isEmpty(isRepeatStr)) {
            Toast.makeText(context, StringDecryptor.decrypt("", ""), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Both lists are split on the decrypted separator, and each piece is trimmed, so
            // spaces around entries are accepted. An empty piece, such as one from a trailing
            // separator, fails to parse and lands in the catch below.
            WCommercialSDK.vibratePattern(
                patternStr.split(StringDecryptor.decrypt("", "")).map { str -> str.trim().toLong() }.toLongArray(),
                amplitudesStr.split(StringDecryptor.decrypt("", "")).map { str -> str.trim().toInt() }.toIntArray(),
                isRepeatStr.toInt()
            )
        } catch (e: NumberFormatException) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onCancelVibrateClick(@Suppress("UNUSED_PARAMETER") it: View) {
        // Takes no input, so it can be pressed at any time.
        WCommercialSDK.vibrateCancel()
    }

    private fun onReviewClick(@Suppress("UNUSED_PARAMETER") it: View) {
        // Uses the fragment's own activity, which is null once detached, and then the click does
        // nothing.
        activity?.let { activity -> WCommercialSDK.requestReview(activity) }
    }

    private fun onLogCheckedChanged(@Suppress("UNUSED_PARAMETER") buttonView: CompoundButton, isChecked: Boolean) {
        // Writes the shared flag that setupViews reads to initialize the checkbox.
        AdsSdkHub.verboseLog = isChecked
    }
}
