package com.velmetro.music.model

/** One online search result; [duration] is display text such as "4:05". */
data class SearchResult(
    val title: String,
    val artist: String,
    val duration: String,
    val thumbnailUrl: String,
    val videoUrl: String
)
