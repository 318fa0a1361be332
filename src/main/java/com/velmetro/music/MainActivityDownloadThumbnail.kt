package com.velmetro.music

// Saves the thumbnail next to the audio file as a .jpg, unless one already exists
internal fun downloadThumbnail(file: java.io.File, thumbUrl: String) {
    try {
        // For example, "song.mp3" becomes "song.jpg". A name with no dot simply gets ".jpg"
        // appended.
        val jpgFile = java.io.File(
            file.absolutePath.substringBeforeLast(".") + ".jpg"
        )
        // An existing picture is kept as it is and never refreshed.
        if (jpgFile.exists()) return
        val conn = java.net.URL(thumbUrl).openConnection()
                as java.net.HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.connect()
        // Any other status, including a redirect, writes nothing.
        if (conn.responseCode == 200) {
            conn.inputStream.use { inp ->
                try {
                    java.io.FileOutputStream(jpgFile).use { out ->
                        inp.copyTo(out)
                    }
                } catch (e: java.io.IOException) {
                    // A truncated picture would stand for good, so it goes.
                    jpgFile.delete()
                }
            }
        }
        try { conn.disconnect() } catch (e: Exception) {}
    } catch (e: Exception) { }
}
