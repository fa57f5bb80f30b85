/*
 * Holds the process-wide device ID in cachedId, which other code sets directly or fills lazily
 * from SharedPrefs through getCachedId. New IDs are made by digesting a random UUID and joining
 * each digest byte formatted through formatByte.
 */
package app.util

import ad.core.EncryptedStringAppender
import android.annotation.SuppressLint
import android.app.Application
import java.security.MessageDigest
import java.util.UUID
import strings.StringDecryptor

object DeviceIdManager {

    // 类加载时解码一次字符串，结果不使用
    init {
        StringDecryptor.decrypt("", "")
    }

    // 当前使用的设备 ID
    @JvmField
    var cachedId: String? = null

    @SuppressLint("DefaultLocale")
    fun formatByte(b: Byte): CharSequence = String.format(StringDecryptor.decrypt("", ""), b)

    /**
     * 获取当前的 cached_id：
     * 优先从内存取，否则从 SharedPreferences 读。
     */
    fun getCachedId(): String? {
        // An empty value triggers a reread as well. If nothing is stored, cachedId becomes ""
        // rather than null, so the next call reads prefs again.
        if (cachedId.isNullOrEmpty()) {
            cachedId = SharedPrefs.getInstance()
                .preferences
                ?.getString(StringDecryptor.decrypt("", ""), "") ?: ""
        }
        return cachedId
    }

    /**
     * 生成一个新的“设备 ID”：
     * 1. UUID
     * 2. 计算摘要后逐字节格式化拼接
     */
    fun generateDeviceId(application: Application): String {
        // A random UUID makes each call return a different ID, so callers must store the result to
        // keep it stable.
        val raw = UUID.randomUUID().toString()
        DebugLog.debug(DebugLog.TAG, EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), raw))

        return try {
            // If the digest algorithm is unavailable, the catch below returns the raw UUID string
            // instead.
            val digest = MessageDigest.getInstance(StringDecryptor.decrypt("", ""))
            val digestBytes = digest.digest(raw.toByteArray())
            digestBytes.joinToString("") { formatByte(it) }
        } catch (e: Exception) {
            // 理论不会发生，这里兜底
            raw
        }
    }
}
