/*
 * Requests the Firebase messaging token and stores it when it arrives. It also fetches the app
 * config and announces an update when the config's latest version is newer than the installed one.
 */
package com.velmetro.music

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

    internal fun MainActivity.runBackendChecks() {
        scope.launch {
            // FCM Token handling
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                scope.launch {
                    storeFcmToken(token)
                }
            }

            // App Config & Update checking
            val config = com.velmetro.music.utils.BackendManager.getAppConfig(this@runBackendChecks)
            if (config != null) {
                // Update Check
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val currentVersion = packageInfo.versionName
                val remoteVersion = config.latestVersion

                if (isVersionNewer(remoteVersion, currentVersion)) {
                    announceUpdate(remoteVersion, config)
                }
            }
        }
    }
