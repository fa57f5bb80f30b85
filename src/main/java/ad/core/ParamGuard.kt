package ad.core

import kotlin.jvm.internal.Intrinsics
import strings.StringDecryptor

/**
 * 参数非空校验工具类
 */
object ParamGuard {

    /**
     * 校验两个参数非空，为空时抛出 NullPointerException。
     *
     * @param value       第一个待校验的值
     * @param valueName   第一个值的参数名
     * @param encodedName 第二个值的参数名（加密）
     * @param nameKey     解密第二个参数名所用的数据
     * @param otherValue  第二个待校验的值
     */
    @JvmStatic
    fun require(value: String?, valueName: String, encodedName: String, nameKey: String, otherValue: String?) {
        Intrinsics.checkNotNullParameter(value, valueName)
        Intrinsics.checkNotNullParameter(otherValue, StringDecryptor.decrypt(encodedName, nameKey))
    }
}
