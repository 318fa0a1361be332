/*
 * A named playlist holding song paths in the order added.
 */
package com.velmetro.music.data

data class Playlist(val name: String, val songPaths: List<String>)
