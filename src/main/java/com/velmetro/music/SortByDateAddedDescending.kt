package com.velmetro.music

import com.velmetro.music.model.Song
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders songs by date added, newest first
class SortByDateAddedDescending : Comparator<Song> {
    /**
     * Arguments are swapped so later dates sort first; equal dates give 0.
     */
    override fun compare(a: Song, b: Song): Int = compareValues(b.dateAdded, a.dateAdded)
}
