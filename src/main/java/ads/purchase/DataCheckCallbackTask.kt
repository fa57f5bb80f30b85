/*
 * Reports success with code -1. The final flag is true only if data is non-null and its
 * purchase_type is 0.
 */
package ads.purchase

import com.example.ad_lib.sdk.bean.DataCheckResponse

/**
 * 数据验证回调任务
 */
suspend fun dataCheckCallbackTask(
    callback: (Boolean, Int, String?, Boolean) -> Boolean,
    response: DataCheckResponse
) {
    val data = response.data
    callback.invoke(true, -1, strings.StringDecryptor.decrypt("", ""), data != null && data.purchase_type == 0)
}
