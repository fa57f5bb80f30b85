package ads.purchase

import com.example.ad_lib.sdk.bean.BillingCode
import java.io.IOException
import java.util.Locale

 suspend fun  reportException (callback: ((
    success: Boolean,            // 是否扣款成功
    wOrderId: String,            // 内部订单号
    errorCode: Int,              // 业务错误码
    errorMessage: String         // 错误原因
    ) -> Unit)?, e: IOException){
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
