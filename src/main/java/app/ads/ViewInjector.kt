/*
 * Adds a hidden, full-width FrameLayout anchored bottom-center to the current activity's content
 * view, as the controller's container. It then registers the controller as a process lifecycle
 * observer.
 */
package app.ads

import ad.core.AdsSdkHub
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ProcessLifecycleOwner

internal class ViewInjector(
    private val owner: NativeAdController
) {

    fun inject() {
        AdsSdkHub.application
        val activity = AdsSdkHub.activityRef.get()
        // Without an activity no container is made, yet the observer below is still registered.
        if (activity != null) {
            // Each call makes and adds a new container and replaces owner.container's reference.
            owner.container = FrameLayout(activity)
            val content = activity.findViewById<FrameLayout>(android.R.id.content)
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            owner.container?.layoutParams = params
            // GONE takes no layout space until the controller shows the container.
            owner.container?.visibility = View.GONE
            content?.addView(owner.container)
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(owner)
    }
}
