/*
 * Holds a serializable name and appKey pair, with a custom text form.
 */
package com.example.ad_lib.sdk.bean

import app.message.StringAppender
import kotlinx.serialization.Serializable
import strings.StringDecryptor

@Serializable
data class BusinessBean(var name: String, var appKey: String = "") {
    override fun toString(): String {
        // Places name between two decrypted pieces, then passes that builder, appKey and ')' to
        // StringAppender.
        return StringAppender
            .appendAndBuild(
                StringBuilder()
                    .append(StringDecryptor.decrypt("", ""))
                    .append(name)
                    .append(StringDecryptor.decrypt("", "")),
                appKey,
                ')'
            )
    }
}
