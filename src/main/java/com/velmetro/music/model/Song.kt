package com.velmetro.music.model

/** A song on the device; [duration] in ms, [fileSize] in bytes, [dateAdded] in seconds. */
data class Song(
    val title: String,
    val artist: String,
    val path: String,
    val duration: Long,
    val albumArtUri: String? = null,
    val fileSize: Long = 0,
    val dateAdded: Long = 0,
    val thumbnailUrl: String? = null
)
