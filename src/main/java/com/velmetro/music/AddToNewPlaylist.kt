/*
 * Shows a dialog that lists the playlists so the song can be added to one, or to a newly created
 * playlist. Either choice adds the song by its path, closes the dialog and shows a toast.
 */
package com.velmetro.music

import android.widget.Toast
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.model.Song

internal fun MainActivity.showAddToPlaylistDialog(song: Song) {
        val playlists = MusicDataManager.getPlaylists()
        val dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_playlists, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogView).create()
        val rv = dialogView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvPlaylists)
        // Tapping a row adds the song's path. A false result is reported as the song already being
        // in that playlist.
        val adapter = com.velmetro.music.adapter.PlaylistSelectAdapter(playlists) { selectedPlaylist ->
            val added = MusicDataManager.addSongToPlaylist(selectedPlaylist.name, song.path)
            dialog.dismiss()
            val msg = if (added) "Added to ${selectedPlaylist.name}" else "Already in ${selectedPlaylist.name}"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        rv.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(rv.context)
        rv.adapter = adapter
        dialogView.findViewById<android.widget.LinearLayout>(R.id.btnCreatePlaylist).setOnClickListener {
            // Once the playlist is created, the dialog's list is refreshed before the song is
            // added. The add result is not checked here, so the toast says "Added" in every case.
            showCreatePlaylistDialog { newName ->
                adapter.updatePlaylists(MusicDataManager.getPlaylists())
                MusicDataManager.addSongToPlaylist(newName, song.path)
                dialog.dismiss()
                Toast.makeText(this, "Added to $newName", Toast.LENGTH_SHORT).show()
            }
        }
        dialog.show()
    }
