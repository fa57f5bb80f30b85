/*
 * Runs an in-app review through the Play Core ReviewManager and falls back to an intent when a
 * step fails. requestReview asks for a ReviewInfo, and only a successful request goes on to
 * launchReviewFlow, which logs a successful launch. A failure in the request or in the launch logs
 * the exception and calls openStorePage, which starts an intent built from decrypted strings and
 * the app's package name. If starting that intent throws, the error is logged and reported to
 * AdsSdkHub.callBack when one is set.
 */
package app.review

import ad.core.AdsSdkHub
import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.util.DebugLog
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import strings.StringDecryptor

object ReviewHelper {

    fun requestReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()

        // The complete listener also fires on failure but does nothing then, so only the failure
        // listener acts on a failed request.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                launchReviewFlow(manager, activity, task.result)
            }
        }
        request.addOnFailureListener { exception ->
            onRequestFailed(activity, exception)
        }
    }

    private fun launchReviewFlow(manager: ReviewManager, activity: Activity, reviewInfo: ReviewInfo) {
        val launchTask = manager.launchReviewFlow(activity, reviewInfo)
        launchTask.addOnCompleteListener { task ->
            logReviewRequestResult(task)
        }
        launchTask.addOnFailureListener { exception ->
            onLaunchFlowFailed(activity, exception)
        }
    }

    private fun onRequestFailed(activity: Activity, exception: Exception) {
        val msg = StringDecryptor.decrypt("", "")
        DebugLog.debug(
            DebugLog.TAG,
            msg + exception.localizedMessage
        )
        openStorePage(activity)
    }

    private fun onLaunchFlowFailed(activity: Activity, exception: Exception) {
        val msg = StringDecryptor.decrypt("", "")
        DebugLog.debug(
            DebugLog.TAG,
            msg + exception.localizedMessage
        )
        openStorePage(activity)
    }

    private fun logReviewRequestResult(task: Task<*>) {
        if (task.isSuccessful) {
            val msg = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, msg)
        }
    }

    private fun openStorePage(activity: Activity) {
        val msg = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, msg)
        try {
            // The intent's action, its URI prefix and its target package all come from decrypted
            // strings, and the URI ends with this app's packageName.
            val intent = Intent(StringDecryptor.decrypt("", "")).apply {
                data =
                    Uri.parse(
                        StringDecryptor.decrypt("", "") +
                            activity.packageName
                    )
                setPackage(StringDecryptor.decrypt("", ""))
            }
            activity.startActivity(intent)
        } catch (ex: Exception) {
            val exMsg = StringDecryptor.decrypt("", "")
            DebugLog.debug(
                DebugLog.TAG, exMsg + ex.localizedMessage
            )
            // Reporting is skipped when AdsSdkHub.callBack is null.
            AdsSdkHub.callBack?.onReviewTriggerFail(StringDecryptor.decrypt("", ""))
        }
    }
}
