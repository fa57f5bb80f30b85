/*
 * Formats the message for billing code 220003 with the I/O exception's message and reports it as
 * an event for the given device.
 */
package ads.purchase

import com.example.ad_lib.sdk.bean.BillingCode
import java.io.IOException
import java.util.Locale

suspend fun ErrorReport220003(
    deviceId: String,
    ex: IOException
) {
    val formatted = String.format(Locale.ENGLISH, BillingCode.getMessageByCode(220003), ex.message)
    AdTaskLauncher.reportEvent(
        deviceId, 220003,
        formatted
    )
}
