/*
 * A full-screen, non-cancelable loading dialog whose close button starts hidden and is revealed
 * eight seconds after construction by a coroutine on the main dispatcher. Tapping that button asks
 * AdsSdkHub to schedule hiding the loading state. Dismissing the dialog cancels the pending
 * reveal.
 */
package ad.loading

import ad.core.AdsSdkHub
import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.example.ad_lib.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingDialog(context: Activity, themeResId: Int) : Dialog(context, themeResId) {

    init {
        // Neither outside taps nor the back key close the dialog, so the close button or the hub
        // has to end it.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        //设置布局
        setContentView(R.layout.wsdk_loading_dialog)
        //设置dialog显示位置
        window?.let {
            it.attributes?.gravity = Gravity.CENTER
            it.attributes.dimAmount = 0.5f
            it.attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
                // The modified attributes object is assigned back to the window so that the
                // centering, dim and full-screen size take effect.
                it.attributes = this
            }
        }
        // Kept hidden until the delayed job below shows it.
        findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { onCloseClicked(it) }
    }

    // 8 秒后显示关闭按钮
    private val job: Job? = CoroutineScope(Dispatchers.Main).launch {
        // Property initializers run in declaration order after the init block above, so the layout
        // is already set when this job looks up the button.
        delay(8000L)
        findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
    }
    override fun dismiss() {
        // Stops the reveal if the dialog closes before the eight seconds pass.
        job?.cancel()
        super.dismiss()
    }

    private fun onCloseClicked(view: View) {
        AdsSdkHub.scheduleHideLoading()
    }
}
