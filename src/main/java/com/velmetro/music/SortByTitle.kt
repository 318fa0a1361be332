/*
 * Compares song titles after lowercasing them under the root locale, so the order does not depend
 * on the device's language setting.
 */
package com.velmetro.music

import com.velmetro.music.model.Song
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

// Orders songs by title, ignoring case
class SortByTitle : Comparator<Song> {
    override fun compare(a: Song, b: Song): Int =
        compareValues(a.title.lowercase(Locale.ROOT), b.title.lowercase(Locale.ROOT))
}
