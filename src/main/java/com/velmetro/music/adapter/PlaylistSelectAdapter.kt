/*
 * Shows playlists as rows with name and song count. The whole list is replaced through
 * updatePlaylists, and each row's tap passes its bound Playlist to the callback given at
 * construction.
 */
package com.velmetro.music.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velmetro.music.data.Playlist
import com.velmetro.music.databinding.ItemPlaylistSelectBinding

/** Playlist rows with their song counts; a tap hands the playlist to [onClick]. */
class PlaylistSelectAdapter(
    private var playlists: List<Playlist>,
    private val onClick: (Playlist) -> Unit
) : RecyclerView.Adapter<PlaylistSelectAdapter.ViewHolder>() {

    fun updatePlaylists(newPlaylists: List<Playlist>) {
        playlists = newPlaylists
        // Redraws every row, since the new list is not compared with the old one.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPlaylistSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val playlist = playlists[position]
        holder.binding.tvPlaylistName.text = playlist.name
        // The count is the size of songPaths, so an empty playlist shows "0 songs".
        holder.binding.tvPlaylistCount.text = "${playlist.songPaths.size} songs"
        holder.binding.root.setOnClickListener { onClick(playlist) }
    }

    override fun getItemCount(): Int = playlists.size

    class ViewHolder(val binding: ItemPlaylistSelectBinding) : RecyclerView.ViewHolder(binding.root)
}
