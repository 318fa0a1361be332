package com.velmetro.music

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.databinding.ActivityDownloadsBinding
import com.velmetro.music.databinding.ItemActiveDownloadFullBinding
import com.velmetro.music.databinding.ItemRecentDownloadBinding
import com.velmetro.music.model.Song
import com.velmetro.music.utils.ThemeHelper
import java.io.File

/**
 * Downloads screen: the background downloads running in [MainActivity.runningDownloads], refreshed
 * each second while resumed, and the recently downloaded songs with delete and clear.
 */
class DownloadsActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DownloadsActivity"
    }

    private lateinit var binding: ActivityDownloadsBinding
    private val handler = Handler(Looper.getMainLooper())

    /** One row per running download, keyed like [MainActivity.runningDownloads]. */
    private val activeRows = LinkedHashMap<String, ItemActiveDownloadFullBinding>()
    private var recentCount = 0

    private val activeRefresher = object : Runnable {
        override fun run() {
            refreshActiveDownloads()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate so the inflated views pick it up.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityDownloadsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnClearHistory.setOnClickListener {
            // Only the history goes; the files stay on the device.
            MusicDataManager.clearRecentDownloads()
            refreshRecentDownloads()
            Toast.makeText(this, "Download history cleared", Toast.LENGTH_SHORT).show()
        }
        refreshRecentDownloads()
        refreshActiveDownloads()
    }

    override fun onResume() {
        super.onResume()
        // A download may have finished while away, so the recent list is read again too.
        refreshRecentDownloads()
        handler.removeCallbacks(activeRefresher)
        handler.post(activeRefresher)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(activeRefresher)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ── Downloading ───────────────────────────────────────────────────────

    /** Adds, updates and removes rows so they match the running downloads; oldest first. */
    private fun refreshActiveDownloads() {
        val running = MainActivity.runningDownloads.entries.sortedBy { it.value.notificationId }
        val ids = running.map { it.key }.toSet()
        activeRows.keys.filter { it !in ids }.forEach { id ->
            activeRows.remove(id)?.let { binding.layoutActiveDownloads.removeView(it.root) }
        }
        for ((id, download) in running) {
            val row = activeRows.getOrPut(id) {
                ItemActiveDownloadFullBinding.inflate(layoutInflater, binding.layoutActiveDownloads, true)
            }
            val percent = download.progress.toInt().coerceIn(0, 100)
            row.tvDownloadItemTitle.text = download.title
            row.tvDownloadItemPercent.text = "$percent%"
            row.tvDownloadStatus.text = download.status
            row.progressDownloadItem.max = 100
            row.progressDownloadItem.progress = percent
        }
        val visibility = if (running.isEmpty()) View.GONE else View.VISIBLE
        binding.tvActiveLabel.visibility = visibility
        binding.layoutActiveDownloads.visibility = visibility
        updateEmptyState()
    }

    // ── Recently downloaded ───────────────────────────────────────────────

    private fun refreshRecentDownloads() {
        val songs = MusicDataManager.getRecentDownloads()
        recentCount = songs.size
        binding.layoutRecentDownloads.removeAllViews()
        for (song in songs) {
            val row = ItemRecentDownloadBinding.inflate(layoutInflater, binding.layoutRecentDownloads, true)
            row.tvRecentDownloadTitle.text = song.title
            row.tvRecentDownloadArtist.text = song.artist
            val thumb = song.thumbnailUrl
            if (thumb.isNullOrBlank()) {
                row.ivRecentThumb.setImageResource(R.drawable.ic_music_note)
            } else {
                Glide.with(this).load(thumb)
                    .placeholder(R.drawable.ic_music_note)
                    .error(R.drawable.ic_music_note)
                    .into(row.ivRecentThumb)
            }
            row.btnDeleteRecent.setOnClickListener { deleteRecentDownload(song) }
        }
        val visibility = if (songs.isEmpty()) View.GONE else View.VISIBLE
        binding.dividerRecent.visibility = visibility
        binding.layoutRecentHeader.visibility = visibility
        binding.layoutRecentDownloads.visibility = visibility
        updateEmptyState()
    }

    /** Deletes the song's file (or content entry) and drops it from the history either way. */
    private fun deleteRecentDownload(song: Song) {
        val deleted = try {
            if (song.path.startsWith("content://")) {
                contentResolver.delete(Uri.parse(song.path), null, null) > 0
            } else {
                val file = File(song.path)
                file.delete().also { ok ->
                    if (ok) MediaScannerConnection.scanFile(this, arrayOf(song.path), null, null)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "delete ${song.path}: ${e.message}")
            false
        }
        MusicDataManager.removeRecentDownload(song.path)
        refreshRecentDownloads()
        Toast.makeText(this, if (deleted) "Deleted ${song.title}" else "Removed ${song.title} from the list", Toast.LENGTH_SHORT).show()
    }

    private fun updateEmptyState() {
        val nothing = activeRows.isEmpty() && recentCount == 0
        binding.layoutEmptyState.visibility = if (nothing) View.VISIBLE else View.GONE
    }
}
