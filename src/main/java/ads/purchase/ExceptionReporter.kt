/*
 * Turns an I/O exception into a billing failure: the message template for code 130002 is filled
 * with the exception text and passed to the main-thread callback dispatcher.
 */
package ads.purchase

import com.example.ad_lib.sdk.bean.BillingCode
import java.io.IOException
import java.util.Locale

 suspend fun  reportException (callback: ((
    success: Boolean,            // 是否扣款成功
    errorCode: Int,              // 业务错误码
    errorMessage: String?,       // 错误原因
    pending: Boolean             // 是否待处理
    ) -> Boolean), e: IOException){
     val errorMsg = String.format(
         Locale.ENGLISH,
         BillingCode.getMessageByCode(130002),
         e.message
     )
     AdTaskLauncher.invokeCallbackOnMain(
         -1, callback,
         130002, errorMsg
     )
 }
