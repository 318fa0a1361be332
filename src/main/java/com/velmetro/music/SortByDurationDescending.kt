package com.velmetro.music

import com.velmetro.music.model.Song
import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders songs by duration, longest first
class SortByDurationDescending : Comparator<Song> {
    /**
     * Arguments are swapped so longer songs sort first; equal durations give 0.
     */
    override fun compare(a: Song, b: Song): Int = compareValues(b.duration, a.duration)
}
