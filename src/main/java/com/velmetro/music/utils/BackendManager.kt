package com.velmetro.music.utils

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.velmetro.music.BuildConfig
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The app's backend: a Firebase Realtime Database spoken to over its REST form. */
object BackendManager {

    private const val TAG = "BackendManager"

    data class AppConfig(val latestVersion: String, val updateLink: String)

    /**
     * No trailing slash; each call appends "/<node>.json".
     */
    var baseUrl = "https://velmetro-music-default-rtdb.firebaseio.com"

    /**
     * The 10-second connect and read limits bound how long a dead network holds an IO thread.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Reads /app_config; null on any failure, so the update check is simply skipped. */
    suspend fun getAppConfig(context: Context): AppConfig? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("$baseUrl/app_config.json").build()
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "App config: HTTP ${resp.code}")
                    return@withContext null
                }
                // A missing node comes back as the body "null", which fails to parse and gives null.
                val json = JSONObject(resp.body?.string() ?: return@withContext null)
                // A missing or blank latestVersion means no usable config; updateLink may be
                // empty.
                val latestVersion = json.optString("latestVersion", "")
                if (latestVersion.isBlank()) return@withContext null
                AppConfig(latestVersion, json.optString("updateLink", ""))
            }
        } catch (e: Exception) {
            Log.w(TAG, "App config failed: ${e.message}")
            null
        }
    }

    /** Stores the token under this device's id, replacing the one stored before. */
    suspend fun saveFcmToken(context: Context, token: String) = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("token", token)
                .put("version", BuildConfig.VERSION_NAME)
                .toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            // PUT replaces the whole node, so the token and version stored under this key are
            // overwritten.
            val request = Request.Builder()
                .url("$baseUrl/fcm_tokens/${deviceKey(context, token)}.json")
                .put(body)
                .build()
            httpClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) Log.d(TAG, "FCM token saved")
                else Log.w(TAG, "FCM token save: HTTP ${resp.code}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "FCM token save failed: ${e.message}")
        }
    }

    // The Android id is hex, a valid database key; without one a hash of the token stands in.
    private fun deviceKey(context: Context, token: String): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A non-blank ANDROID_ID is used directly, so the key does not change when the token does.
        if (!androidId.isNullOrBlank()) return androidId
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
        // First 8 digest bytes as 16 lowercase hex characters; bytes 0x0a, 0xff give "0aff". This
        // key changes with the token.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }
}
