package com.velmetro.music

import com.velmetro.music.model.Song
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders songs by file size, largest first
class SortBySizeDescending : Comparator<Song> {
    /**
     * Arguments are swapped so larger files sort first; equal sizes give 0.
     */
    override fun compare(a: Song, b: Song): Int = compareValues(b.fileSize, a.fileSize)
}
