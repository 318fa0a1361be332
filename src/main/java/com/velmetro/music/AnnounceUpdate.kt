/*
 * Passes the remote version and the config's update link to the update dialog.
 */
package com.velmetro.music

internal suspend fun MainActivity.announceUpdate(remoteVersion: String, config: com.velmetro.music.utils.BackendManager.AppConfig) {
        showUpdateDialog(remoteVersion, config.updateLink)
    }
