package com.velmetro.music

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.velmetro.music.model.Song
import java.io.File

/**
 * Loads an embedded or on-disk album art [Bitmap] for [song]. Falls back to
 * the song's album-art URI, or null if nothing can be decoded.
 */
internal suspend fun loadMiniPlayerArtBitmap(song: Song, activity: MainActivity): Bitmap? {
    // Sources are tried in order: embedded picture, sibling JPG, then a non-http album art URI;
    // the first that decodes wins.
    var albumArt: Bitmap? = null
    try {
        val retriever = MediaMetadataRetriever()
        try {
            if (song.path.startsWith("content://")) {
                retriever.setDataSource(activity, Uri.parse(song.path))
            } else {
                // Plain paths go straight to the retriever; content URIs need the activity to
                // resolve them.
                retriever.setDataSource(song.path)
            }
            val artBytes = retriever.embeddedPicture
            if (artBytes != null) {
                albumArt = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.size)
            }
        } finally {
            // Released even when setDataSource throws, so a failed read does not leak the native
            // retriever.
            retriever.release()
        }
    } catch (e: Exception) { }

    // Also try a JPG file next to the song with the same base name
    if (albumArt == null) {
        try {
            // A path with no dot keeps the whole path, so "/music/track" looks for
            // "/music/track.jpg".
            val cachedArt = File(song.path.substringBeforeLast(".") + ".jpg")
            if (cachedArt.exists()) {
                albumArt = BitmapFactory.decodeFile(cachedArt.absolutePath)
            }
        } catch (e: Exception) { }
    }

    // Also try album art URI if available
    if (albumArt == null && !song.albumArtUri.isNullOrBlank() && !song.albumArtUri.startsWith("http")) {
        try {
            val artUri = Uri.parse(song.albumArtUri)
            val pfd = activity.contentResolver.openFileDescriptor(artUri, "r")
            if (pfd != null) {
                albumArt = BitmapFactory.decodeFileDescriptor(pfd.fileDescriptor)
                // Skipped if decoding throws, so the descriptor is only closed on the success
                // path.
                pfd.close()
            }
        } catch (e: Exception) { }
    }
    return albumArt
}
