/*
 * Stateless helpers that read facts about the running package from PackageManager and
 * ApplicationInfo: version code, SDK levels, manifest metadata and APK size on disk, plus a
 * clipboard copy that shows a toast. Each call takes a Context and keeps nothing between calls.
 * When a package lookup or file read fails, the lookups return a marker value instead of throwing:
 * 0L for the version, null for metadata and -1.0 for the size.
 */
package app.util

import ad.core.EncryptedStringAppender
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import java.io.File
import java.util.Locale
import strings.StringDecryptor

@Suppress("DEPRECATION")
object AppInfoUtils {
    /** 获取 versionCode（兼容不同版本） */
    fun getVersionCode(context: Context): Long {
        val pm = context.packageManager
        return try {
            val info = pm.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 and can carry versionCodeMajor in its upper 32
            // bits; older releases only have the int versionCode, widened here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0L
        }
    }

    /** 获取 minSdkVersion */
    fun getMinSdkVersion(context: Context): Int {
        return context.applicationInfo.minSdkVersion
    }

    /** 获取 targetSdkVersion */
    fun getTargetSdkVersion(context: Context): Int {
        return context.applicationInfo.targetSdkVersion
    }

    /** 获取 metaData 中某个 key 的值（返回 String，其他类型自行转） */
    fun getMetaDataString(context: Context, key: String): String? {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // metaData is null when the manifest declares no meta-data, and Bundle.getString gives
            // null for a missing key or a non-String value.
            appInfo.metaData?.getString(key)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /** 复制文字到剪贴板 */
    fun copyToClipboard(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(StringDecryptor.decrypt("", "")) as ClipboardManager

        val clip = ClipData.newPlainText(label, text) // label 通常写成 "clip label" 之类即可
        clipboard.setPrimaryClip(clip)

        Toast.makeText(context, EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), text), Toast.LENGTH_SHORT).show()
    }

    /**
     * 获取 APK 文件大小（单位：MB）
     */
    fun getApkSizeMb(context: Context): Double {
        return try {
            val packageName = context.packageName
            val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
            val apkFile = File(appInfo.sourceDir)
            // Bytes to mebibytes, for example 10,485,760 bytes / 1024 / 1024 = 10.0.
            val mb = apkFile.length().toDouble() / 1024.0 / 1024.0
            String.format(Locale.ENGLISH, StringDecryptor.decrypt("", ""), mb).toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
            -1.0
        }
    }

}
