/*
 * Represents an ad failure as an integer code paired with a message, and holds the known codes
 * grouped by range: 1000xxxx, 2000xxxx for volume, 3000xxxx for fill. The companion builds a
 * code-to-description map once, on first use. fromCode and create both look up that map and fall
 * back to a shared text for unlisted codes; create also lets a caller-supplied message win.
 * toString renders the code and the message together.
 */
package com.example.ad_lib.sdk.enums

import app.message.StringAppender
import strings.StringDecryptor

/**
 * 广告错误码类
 */
data class AdErrorCode(
    val code: Int,
    var message: String
) {
    /**
     * Every constant declared here has an entry in defaultErrorCodes, so the fallback text in
     * fromCode and create only applies to codes outside this list.
     */
    companion object {
        // 展示失败错误码
        const val CODE_SHOW_FAILED_AD_FAIL = 10000001
        const val CODE_SHOW_FAILED_FULL_AD_SHOWING = 10000002
        const val CODE_SHOW_FAILED_AD_NOT_READY = 10000003
        const val CODE_SHOW_FAILED_CONFIG_SWITCH_OFF = 10000004
        const val CODE_SHOW_FAILED_CONFIG_LEVEL = 10000005
        const val CODE_SHOW_FAILED_CONFIG_PLAY_TIME = 10000006
        const val CODE_SHOW_FAILED_CONFIG_IMPRESSION_INTERVAL = 10000007
        const val CODE_SHOW_FAILED_CONFIG_LEVEL_INTERVAL = 10000008
        const val CODE_SHOW_FAILED_CONFIG_DAILY_LIMIT = 10000009
        const val CODE_SHOW_FAILED_NO_CONFIG = 10000010
        const val CODE_SHOW_FAILED_CONFIG_LAUNCH_TIMES = 10000011
        /**
         * 10000012 and 10000013 are used by REMOVE_AD and SHORT_DEVICE further down, which is why
         * this sequence jumps to 10000014; new codes must avoid both values.
         */
        const val CODE_SHOW_FAILED_CONFIG_TIMES_INTERVAL = 10000014
        const val CODE_SHOW_FAILED_CONFIG_DAY_INTERVAL = 10000015
        const val CODE_SHOW_FAILED_SDK_NOT_INIT = 10000016
        const val CODE_SHOW_FAILED_AD_SDK_NOT_INIT = 10000017
        const val CODE_SHOW_FAILED_AD_SDK_INIT_FAIL = 10000018

        // 特定错误码
        const val CODE_SHOW_FAILED_VOLUME_NONE = 20000001
        /**
         * Although listed under the specific section, these two sit in the 1000xxxx range; only
         * VOLUME_NONE uses 2000xxxx.
         */
        const val CODE_SHOW_FAILED_REMOVE_AD = 10000012
        const val CODE_SHOW_FAILED_SHORT_DEVICE = 10000013

        // 填充错误码
        const val CODE_FILL_FAILED_ACTIVITY_NULL = 30000001

        // 错误码与描述映射
        private val defaultErrorCodes = mapOf(
            CODE_SHOW_FAILED_AD_FAIL to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_FULL_AD_SHOWING to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_AD_NOT_READY to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_SWITCH_OFF to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_LEVEL to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_PLAY_TIME to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_IMPRESSION_INTERVAL to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_LEVEL_INTERVAL to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_DAILY_LIMIT to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_NO_CONFIG to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_LAUNCH_TIMES to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_VOLUME_NONE to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_REMOVE_AD to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_SHORT_DEVICE to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_TIMES_INTERVAL to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_CONFIG_DAY_INTERVAL to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_SDK_NOT_INIT to StringDecryptor.decrypt("", ""),
            CODE_FILL_FAILED_ACTIVITY_NULL to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_AD_SDK_NOT_INIT to StringDecryptor.decrypt("", ""),
            CODE_SHOW_FAILED_AD_SDK_INIT_FAIL to StringDecryptor.decrypt("", "")
        )

        /**
         * 通过错误码创建默认描述的AdErrorCode
         */
        fun fromCode(code: Int): AdErrorCode {
            // An unknown code such as 12345 still yields an instance with the fallback message
            // rather than null or an exception.
            val message = defaultErrorCodes[code] ?: StringDecryptor.decrypt("", "")
            return AdErrorCode(code, message)
        }

        /**
         * 通过错误码和自定义描述创建AdErrorCode
         */
        fun create(code: Int, customMessage: String? = null): AdErrorCode {
            val message = defaultErrorCodes[code] ?: StringDecryptor.decrypt("", "")
            // A non-null customMessage, even a blank one, replaces the default; create(10000003)
            // with no message gives the same result as fromCode(10000003).
            return AdErrorCode(code, customMessage ?: message)
        }
    }

    /**
     * Only toString is replaced; the generated equals and hashCode still include the mutable
     * message, so reassigning it changes equality.
     */
    override fun toString(): String {
        // The builder already holds the fixed prefix and the code, and the message and ')' are
        // passed along to complete the text.
        return StringAppender.appendAndBuild(
            StringBuilder()
                .append(StringDecryptor.decrypt("", "")).append(code)
                .append(StringDecryptor.decrypt("", "")),
            message,
            ')'
        )
    }
}
