package com.velmetro.music.service

/** One queue entry: a local path or content URI, or an online stream URL with its video id. */
data class QueueItem(
    val title: String,
    val path: String,
    val isOnline: Boolean = false,
    val thumbnailUrl: String? = null,
    val videoId: String? = null
)
