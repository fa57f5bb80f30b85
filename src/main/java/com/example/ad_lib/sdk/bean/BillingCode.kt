/*
 * Defines the integer result codes reported for billing and purchase handling, and maps each to a
 * message string. Callers pass a code to getMessageByCode, which looks it up in a private map
 * built once, on first access to the object, and falls back to a default message for any code the
 * map lacks.
 */
package com.example.ad_lib.sdk.bean

import strings.StringDecryptor

object BillingCode {
    /**
     * Codes are grouped by their leading digits. A value ending in zeros stands for one condition,
     * while the consume, platform and props-ack families share a prefix and number their variants
     * from 1 in the last digits, e.g. 130001 to 130010.
     */
    const val CODE_CLIENT_NOT_READY = 100000
    const val CODE_CLIENT_DISCONNECTED = 110000
    const val CODE_PRODUCT_NOT_EXIST = 120000
    const val CODE_CONSUME_ERROR1 = 130001
    const val CODE_CONSUME_ERROR2 = 130002
    const val CODE_CONSUME_ERROR3 = 130003
    const val CODE_CONSUME_ERROR4 = 130004
    const val CODE_CONSUME_ERROR5 = 130005
    const val CODE_CONSUME_ERROR6 = 130006
    const val CODE_CONSUME_ERROR7 = 130007
    const val CODE_CONSUME_ERROR8 = 130008
    const val CODE_CONSUME_ERROR9 = 130009
    const val CODE_CONSUME_ERROR10 = 130010
    const val CODE_USER_CANCELED = 140000
    const val CODE_SERVICE_UNAVAILABLE = 150000
    const val CODE_BILLING_UNAVAILABLE = 160000
    const val CODE_ITEM_UNAVAILABLE = 170000
    const val CODE_DEVELOPER_ERROR = 180000
    const val CODE_ERROR = 190000
    const val CODE_ITEM_ALREADY_OWNED = 200000
    const val CODE_PLATFORM_ERROR1 = 220001
    const val CODE_PLATFORM_ERROR2 = 220002
    const val CODE_PLATFORM_ERROR3 = 220003
    const val CODE_PLATFORM_ERROR4 = 220004
    const val CODE_PLATFORM_ERROR5 = 220005
    const val CODE_PLATFORM_ERROR6 = 220006
    const val CODE_PLATFORM_ERROR7 = 220007
    const val CODE_NETWORK_ERROR = 230000
    const val CODE_FEATURE_NOT_SUPPORTED = 240000
    /**
     * The props-ack family, 500001 to 500007, has no entry in messageMap, so getMessageByCode
     * returns the fallback for each of them.
     */
    const val CODE_PROPS_ACK_ERROR1 = 500001
    const val CODE_PROPS_ACK_ERROR2 = 500002
    const val CODE_PROPS_ACK_ERROR3 = 500003
    const val CODE_PROPS_ACK_ERROR4 = 500004
    const val CODE_PROPS_ACK_ERROR5 = 500005
    const val CODE_PROPS_ACK_ERROR6 = 500006
    const val CODE_PROPS_ACK_ERROR7 = 500007

    /**
     * Every value is computed once, during object initialization, by calling
     * StringDecryptor.decrypt, so that work happens on first access to BillingCode rather than on
     * each lookup. CODE_CONSUME_ERROR9 holds a literal instead.
     */
    private val messageMap = mapOf(
        CODE_CLIENT_NOT_READY to StringDecryptor.decrypt("", ""),
        CODE_CLIENT_DISCONNECTED to StringDecryptor.decrypt("", ""),
        CODE_PRODUCT_NOT_EXIST to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR1 to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR2 to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR3 to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR4 to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR5 to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR6 to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR7 to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR8 to StringDecryptor.decrypt("", ""),
        CODE_CONSUME_ERROR9 to "",
        CODE_CONSUME_ERROR10 to StringDecryptor.decrypt("", ""),
        CODE_USER_CANCELED to StringDecryptor.decrypt("", ""),
        CODE_SERVICE_UNAVAILABLE to StringDecryptor.decrypt("", ""),
        CODE_BILLING_UNAVAILABLE to StringDecryptor.decrypt("", ""),
        CODE_ITEM_UNAVAILABLE to StringDecryptor.decrypt("", ""),
        CODE_DEVELOPER_ERROR to StringDecryptor.decrypt("", ""),
        CODE_ERROR to StringDecryptor.decrypt("", ""),
        CODE_ITEM_ALREADY_OWNED to StringDecryptor.decrypt("", ""),
        CODE_PLATFORM_ERROR1 to StringDecryptor.decrypt("", ""),
        CODE_PLATFORM_ERROR2 to StringDecryptor.decrypt("", ""),
        CODE_PLATFORM_ERROR3 to StringDecryptor.decrypt("", ""),
        CODE_PLATFORM_ERROR4 to StringDecryptor.decrypt("", ""),
        CODE_PLATFORM_ERROR5 to StringDecryptor.decrypt("", ""),
        CODE_PLATFORM_ERROR6 to StringDecryptor.decrypt("", ""),
        CODE_PLATFORM_ERROR7 to StringDecryptor.decrypt("", ""),
        CODE_NETWORK_ERROR to StringDecryptor.decrypt("", ""),
        CODE_FEATURE_NOT_SUPPORTED to StringDecryptor.decrypt("", "")
    )

    /**
     * For an unmapped code such as 500003 or -1, the Elvis operator yields the fallback from a
     * fresh StringDecryptor.decrypt call, made again on every miss.
     */
    fun getMessageByCode(code: Int): String {
        return messageMap[code] ?: StringDecryptor.decrypt("", "")
    }
}
