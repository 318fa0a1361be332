/*
 * Saves the messaging token to the backend through BackendManager.
 */
package com.velmetro.music

internal suspend fun MainActivity.storeFcmToken(token: String) {
        com.velmetro.music.utils.BackendManager.saveFcmToken(this, token)
    }
