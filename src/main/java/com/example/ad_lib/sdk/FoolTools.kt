/*
 * Reads the app's own signing certificates from PackageManager. It compares the lowercase hex
 * digest of each certificate with a normalized expected value, and isFool simply delegates to
 * isYou.
 */
package com.example.ad_lib.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * 签名校验：应用的签名证书摘要（SHA-256 或 SHA-1，十六进制，冒号可有可无，不分大小写）须与 name 一致
 */
object FoolTools {

    @JvmStatic
    fun isYou(context: Context, name: String): Boolean {
        val expected = name.replace(":", "").trim().lowercase()
        // A name made only of colons and surrounding whitespace returns false.
        if (expected.isEmpty()) return false
        return signatures(context).any { sign ->
            digest(sign, "SHA-256") == expected || digest(sign, "SHA-1") == expected
        }
    }

    @JvmStatic
    fun isFool(context: Context, name: String): Boolean = isYou(context, name)

    @Suppress("DEPRECATION")
    private fun signatures(context: Context): Array<Signature> {
        val pm = context.packageManager
        return try {
            // From API 28, signingInfo is used. With several signers, the current APK signers are
            // checked; otherwise the whole signing history is checked, so an older certificate
            // also matches. Older releases read the signatures field. A missing package or a null
            // result gives an empty array, which makes isYou return false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                    ?: return emptyArray()
                if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
            } else {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            } ?: emptyArray()
        } catch (e: PackageManager.NameNotFoundException) {
            emptyArray()
        }
    }

    private fun digest(sign: Signature, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(sign.toByteArray()).joinToString("") { "%02x".format(it) }
}
