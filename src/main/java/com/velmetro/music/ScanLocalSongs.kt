/*
 * Returns the songs MusicScanner finds in the downloads folder.
 */
package com.velmetro.music

import com.velmetro.music.model.Song
import com.velmetro.music.utils.MusicScanner

private fun MainActivity.scanLocalSongs(): List<Song> {
    return MusicScanner.scanDownloadsFolder(this)
}
