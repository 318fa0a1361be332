// Stand-in for the online song catalogue: the songs the stub server searches, suggests and relates.
package com.velmetro.stub

/** One catalogue song; [title] has the "Artist - Song" form real uploads use. */
data class StubSong(val videoId: String, val artist: String, val song: String) {
    val title: String get() = "$artist - $song"
}

object StubCatalogue {

    /** Every song is served from the same clip, so every song lasts as long as it. */
    const val DURATION_SECONDS = 62

    val songs: List<StubSong> = listOf(
        StubSong("vmNovaLn001", "Nova Lane", "Midnight Rails"),
        StubSong("vmNovaLn002", "Nova Lane", "Paper Satellites"),
        StubSong("vmNovaLn003", "Nova Lane", "Glass Lanterns"),
        StubSong("vmEmbrCo001", "Ember Coast", "Salt and Static"),
        StubSong("vmEmbrCo002", "Ember Coast", "Northern Wires"),
        StubSong("vmEmbrCo003", "Ember Coast", "Low Tide Radio"),
        StubSong("vmMarekO001", "Marek Ostrow", "Cold Brass"),
        StubSong("vmMarekO002", "Marek Ostrow", "Winter Ledger"),
        StubSong("vmMarekO003", "Marek Ostrow", "Slow Engines"),
        StubSong("vmLumenD001", "Lumen Drift", "Neon Orchard"),
        StubSong("vmLumenD002", "Lumen Drift", "Falling Upward"),
        StubSong("vmLumenD003", "Lumen Drift", "Quiet Machines")
    )

    // Words a search engine treats as noise, as in the app's "<artist> songs" query.
    private val noiseWords = setOf("song", "songs", "music", "official", "audio", "video", "lyrics")

    fun byId(videoId: String): StubSong? = songs.firstOrNull { it.videoId == videoId }

    /** Songs whose title or artist holds every word of [query], case-insensitive; none for no words. */
    fun search(query: String): List<StubSong> {
        // Every word must appear as a plain substring, with no ranking or typo tolerance as in a
        // real search engine.
        val words = query.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotBlank() && it !in noiseWords }
        if (words.isEmpty()) return emptyList()
        return songs.filter { s ->
            val text = "${s.title} ${s.artist}".lowercase()
            words.all { text.contains(it) }
        }
    }

    /** Lowercase completions of [prefix]: artist names, "artist song" and song names, at most ten. */
    fun suggest(prefix: String): List<String> {
        val p = prefix.trim().lowercase().replace(Regex("\\s+"), " ")
        if (p.isEmpty()) return emptyList()
        return songs.flatMap { listOf(it.artist, "${it.artist} ${it.song}", it.song) }
            .map { it.lowercase() }
            .distinct()
            .filter { it.startsWith(p) }
            .take(10)
    }

    /** The other songs of the same artist first, then everyone else's; null for an unknown id. */
    fun related(videoId: String): List<StubSong>? {
        val current = byId(videoId) ?: return null
        val others = songs.filter { it.videoId != videoId }
        return others.filter { it.artist == current.artist } + others.filter { it.artist != current.artist }
    }
}
