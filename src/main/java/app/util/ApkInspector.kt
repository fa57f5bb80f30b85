package app.util

import android.content.Context
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import strings.StringDecryptor

object ApkInspector {

    /**
     * Check if the APK has an entry under the given folder whose name ends with the expected suffix.
     * Returns true if such an entry exists, false otherwise or on error.
     */
    fun hasApkFolder(context: Context, folderName: String): Boolean {
        return try {
            val apkPath = context.applicationInfo.sourceDir
            ZipFile(apkPath).use { zipFile ->
                zipFile.entries().asSequence().any { entry: ZipEntry ->
                    entry.name.startsWith("${StringDecryptor.decrypt("", "")}$folderName/") && entry.name.endsWith(StringDecryptor.decrypt("", ""))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
