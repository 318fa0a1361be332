/*
 * Download formats, each with its label and file extension.
 */
package com.velmetro.music.data

enum class DownloadFormat(val displayName: String, val extension: String) {
    MP3("MP3", "mp3"),
    AAC("AAC (M4A)", "m4a"),
    WEBM("WEBM (Opus)", "webm")
}
