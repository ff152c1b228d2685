package com.example.icecastplayer

import android.content.Context
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateChecker(private val context: Context) {
    companion object {
        /** A JVM system property that points the check at another config url; unset, the built-in one is used. */
        const val CONFIG_URL_PROPERTY = "icecastplayer.updateConfigUrl"
    }

    /**
     * The config is JSON with versionCode, versionName, title, message and apkUrl. Only a version
     * code above the installed one is a required update; an unreadable config counts as none.
     */
    suspend fun getRequiredUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            // The property is read on every call, so it can be changed between checks.
            val configUrl = System.getProperty(CONFIG_URL_PROPERTY) ?: BuildConfig.UPDATE_CONFIG_URL
            val config = JSONObject(httpGet(configUrl) { it.bufferedReader().readText() })
            // An equal version code is not an update. A missing versionCode or apkUrl, a failed
            // request or bad JSON all end as null.
            if (config.getInt("versionCode") <= BuildConfig.VERSION_CODE) return@runCatching null
            UpdateInfo(
                title = config.optString("title"),
                message = config.optString("message"),
                versionName = config.optString("versionName"),
                apkUrl = config.getString("apkUrl"),
            )
        }.getOrNull()
    }

    /** Saves the APK in cacheDir/updates, the folder that xml/file_paths shares through the FileProvider. */
    suspend fun downloadApk(apkUrl: String): File? = withContext(Dispatchers.IO) {
        val apkFile = File(File(context.cacheDir, "updates"), "update.apk")
        // Every download writes the same file, replacing the last one. On any failure the partial
        // file is deleted and null is returned.
        runCatching {
            apkFile.parentFile?.mkdirs()
            httpGet(apkUrl) { input -> apkFile.outputStream().use { input.copyTo(it) } }
            apkFile
        }.onFailure { apkFile.delete() }.getOrNull()
    }

    private fun <T> httpGet(url: String, read: (InputStream) -> T): T {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 30000
            // Redirects are followed, though HttpURLConnection does not follow one that switches
            // between http and https.
            instanceFollowRedirects = true
        }
        return try {
            // Reading responseCode sends the request. A non-2xx answer throws here, so an error
            // body is never read as config or APK.
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode} for $url" }
            connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }
}
