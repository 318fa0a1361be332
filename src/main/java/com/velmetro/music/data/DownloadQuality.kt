package com.velmetro.music.data

/** Download quality; [bitrate] is in bits per second. */
enum class DownloadQuality(val displayName: String, val bitrate: Int) {
    /**
     * Stored by name; a renamed constant reads back as HIGH.
     */
    LOW("Low (128 kbps)", 128_000),
    MEDIUM("Medium (192 kbps)", 192_000),
    HIGH("High (256 kbps)", 256_000),
    BEST("Best (320 kbps)", 320_000)
}
