/*
 * Downloads an APK with OkHttp into a destination file, blocking the calling thread, and posts
 * progress to a bar and label on the UI thread. On success it dismisses the dialog and passes the
 * file to triggerInstall. On any failure it deletes the partial file, dismisses the dialog and
 * shows a toast. Every UI update is skipped once the activity is finishing or destroyed.
 */
package com.velmetro.music

import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

internal fun MainActivity.downloadAndInstallApk(
    url: String,
    version: String,
    destFile: java.io.File,
    progressBar: ProgressBar,
    tvPercent: TextView,
    dialog: AlertDialog
) {
    try {
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        val request = okhttp3.Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Velmetro-App/$version")
            .build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("HTTP ${response.code}")
        }
        val responseBody = response.body ?: throw Exception("Empty response from server")
        // contentLength is -1 when the server sends no size, which turns off the progress updates
        // below.
        val total = responseBody.contentLength()
        val buf = ByteArray(16384)
        var downloaded = 0L
        var lastPct = -1
        FileOutputStream(destFile).use { out ->
            responseBody.byteStream().use { stream ->
                var read: Int
                while (stream.read(buf).also { read = it } >= 0) {
                    out.write(buf, 0, read)
                    downloaded += read
                    if (total > 0) {
                        val pct = (downloaded * 100 / total).toInt()
                        // Posts only when the whole percent changes, so a 10 MB file read in 16 KB
                        // chunks causes at most 101 UI posts instead of about 640.
                        if (pct != lastPct) {
                            lastPct = pct
                            runOnUiThread {
                                if (!isFinishing && !isDestroyed) {
                                    progressBar.progress = pct
                                    // Megabytes are floored, so 1,572,864 bytes shows as 1MB.
                                    tvPercent.text =
                                        "$pct%  (${downloaded / 1024 / 1024}MB)"
                                }
                            }
                        }
                    }
                }
            }
        }
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                dialog.dismiss()
                triggerInstall(destFile)
            }
        }
    } catch (e: Exception) {
        try {
            // Removes the partial file so a truncated APK is not left behind.
            destFile.delete()
        } catch (_: Exception) {
        }
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                try {
                    dialog.dismiss()
                } catch (_: Exception) {
                }
                Toast.makeText(
                    this,
                    "Download failed: ${e.message}. Check internet and try again.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
