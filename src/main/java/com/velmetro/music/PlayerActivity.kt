/*
 * Full-screen player screen that binds to MusicPlayerService and mirrors its state: track title,
 * artist, art, play mode, favourite, seek position and sleep timer. The service connection
 * registers keyed listeners whose callbacks are pushed onto the main thread, attaches the two
 * sleep timer callback slots and starts a one-second polling loop on the shared main-looper
 * handler for the seek bar. Button handlers call the service through the nullable musicService, so
 * each one does nothing until the connection arrives. onDestroy must undo this in order: clear the
 * handler, unregister the listener, clear the timer slots and unbind.
 */
package com.velmetro.music

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velmetro.music.adapter.QueueAdapter
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.databinding.ActivityPlayerBinding
import com.velmetro.music.databinding.DialogQueueBinding
import com.velmetro.music.service.MusicPlayerService
import com.velmetro.music.service.QueueItem
import com.velmetro.music.service.RepeatMode
import com.velmetro.music.utils.ThemeHelper
import java.io.File
import java.util.Locale

/**
 * Full-screen player: track info, art with a colour taken from it, seek bar, transport and play
 * mode, favourite, queue, sleep timer, equalizer and lyrics. Follows [MusicPlayerService] through
 * its "player" listeners while bound.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PlayerActivity"
        private const val LISTENER_KEY = "player"
        private const val TIMER_LABEL = "Timer"
        /**
         * Each label's first word is parsed as whole minutes when the timer starts, so every entry
         * must keep the "<number> min" form.
         */
        private val SLEEP_LABELS = arrayOf("5 min", "10 min", "15 min", "30 min", "45 min", "60 min", "90 min")

        /**
         * Cancels the running sleep timer from its status dialog: the service's timer, the
         * dialog's countdown and the dialog itself, and the timer label goes back to "Timer".
         */
        fun handleSleepTimerStatusClick(
            service: MusicPlayerService,
            activity: PlayerActivity,
            timeTv: TextView,
            updater: SleepTimerUpdater,
            dialog: AlertDialog,
            v: View?
        ) {
            // Runs in the companion but reaches the activity's handler and private binding, which
            // Kotlin allows because the companion is inside the class.
            service.cancelSleepTimer()
            activity.handler.removeCallbacks(updater)
            // Zero formats as "0:00", so the dialog's text reads as finished before the dialog
            // closes.
            timeTv.text = activity.formatTimerTime(0)
            dialog.dismiss()
            activity.binding.tvSleepTimerStatus.text = TIMER_LABEL
            Toast.makeText(activity, "Sleep timer cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    private lateinit var binding: ActivityPlayerBinding
    /**
     * Public because dialog helpers and the companion post and remove runnables on it; it runs on
     * the main thread, so posted work may touch views.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Null until the connection arrives and again after a disconnect or destroy; every control
     * goes through it with ?. and is a no-op while it is null.
     */
    private var musicService: MusicPlayerService? = null
    private var isBound = false
    /**
     * True only between touch-down and release on the seek bar; it stops both the polling loop and
     * onProgressChanged from seeking or overwriting the user's position.
     */
    private var isUserSeeking = false

    /** Refreshes the seek bar and the two times each second while the screen is resumed. */
    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 1000)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type returns here without setting musicService or isBound, so
            // the screen stays inert.
            val service = (binder as? MusicPlayerService.MusicBinder)?.getService() ?: return
            musicService = service
            isBound = true
            // Each callback is wrapped in runOnUiThread so views are touched on the main thread
            // whatever thread the service calls from.
            service.registerListener(
                LISTENER_KEY,
                onPlayback = { playing -> runOnUiThread { onPlaybackChanged(playing) } },
                onTrack = { title -> runOnUiThread { showTrack(title) } },
                onShuffle = { runOnUiThread { updatePlayModeIcon() } },
                onRepeat = { runOnUiThread { updatePlayModeIcon() } }
            )
            // The timer tick and finish hooks are single slots on the service, so attaching them
            // here replaces any earlier owner's callbacks.
            attachSleepTimerCallbacks(service)
            // Paints the current track, play state and mode at once rather than waiting for the
            // next change callback.
            showTrack(service.currentTitle)
            onPlaybackChanged(service.isPlaying)
            updatePlayModeIcon()
            // A running timer shows its remaining time straight away; otherwise the bar falls back
            // to the plain label.
            binding.tvSleepTimerStatus.text = if (service.isSleepTimerActive()) {
                formatTimerTime(service.sleepTimerRemainingMs)
            } else {
                TIMER_LABEL
            }
            startProgressUpdates()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            musicService = null
            // With isBound false, onDestroy will not try to unbind after the service has gone
            // away.
            isBound = false
            handler.removeCallbacks(progressRunnable)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the theme is in place before any view is inflated.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvSleepTimerStatus.text = TIMER_LABEL
        setupControls()
        // BIND_AUTO_CREATE creates the service if it is not running; until onServiceConnected
        // runs, every button is inert.
        bindService(Intent(this, MusicPlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the service is not yet connected; onServiceConnected starts the
        // updates itself in that case.
        if (musicService != null) startProgressUpdates()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(progressRunnable)
    }

    override fun onDestroy() {
        // Passing null removes every pending callback and message, which covers the progress loop
        // and any sleep timer countdown.
        handler.removeCallbacksAndMessages(null)
        musicService?.let { service ->
            service.unregisterListener(LISTENER_KEY)
            // The timer callbacks are single slots; they are dropped so the service does not
            // keep this screen alive.
            service.onSleepTimerTick = null
            service.onSleepTimerFinish = null
        }
        if (isBound) {
            // unbindService throws when the connection is no longer registered; that case is
            // logged and ignored.
            try { unbindService(connection) } catch (e: Exception) { Log.w(TAG, "unbind: ${e.message}") }
            isBound = false
        }
        musicService = null
        super.onDestroy()
    }

    // ── Controls ──────────────────────────────────────────────────────────

    private fun setupControls() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnPlayPause.setOnClickListener { musicService?.togglePlayPause() }
        binding.btnPrevious.setOnClickListener { musicService?.playPrevious() }
        binding.btnNext.setOnClickListener { musicService?.playNext() }
        binding.btnPlayMode.setOnClickListener { musicService?.cyclePlayMode() }
        binding.btnFavorite.setOnClickListener { toggleFavorite() }
        binding.btnQueue.setOnClickListener { showQueueDialog() }
        binding.btnEqualizer.setOnClickListener { openEqualizer() }
        binding.btnLyrics.setOnClickListener { searchLyrics() }
        binding.btnSleepTimerBar.setOnClickListener { onSleepTimerClick() }

        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {
                // Programmatic updates from updateProgress also arrive here, and returning on them
                // keeps the player from seeking to its own position.
                if (!fromUser) return
                binding.tvCurrentTime.text = formatTimerTime(progress.toLong())
                // Key and accessibility changes have no drag, so they seek at once.
                if (!isUserSeeking) musicService?.seekTo(progress)
            }

            override fun onStartTrackingTouch(s: SeekBar?) {
                isUserSeeking = true
            }

            override fun onStopTrackingTouch(s: SeekBar?) {
                isUserSeeking = false
                // A drag seeks once, on release, to wherever the thumb was let go.
                s?.let { musicService?.seekTo(it.progress) }
            }
        })
    }

    private fun startProgressUpdates() {
        // Removing before posting ensures at most one copy of the loop is running, even when both
        // onResume and the connection start it.
        handler.removeCallbacks(progressRunnable)
        handler.post(progressRunnable)
    }

    private fun updateProgress() {
        val service = musicService ?: return
        val duration = service.getDuration()
        // The max is reset on every tick because each track has its own duration; the progress,
        // max and the times all use the same millisecond unit.
        binding.seekBar.max = duration
        binding.tvTotalTime.text = formatTimerTime(duration.toLong())
        // While the thumb is dragged, the position shown is the user's, not the player's.
        if (!isUserSeeking) {
            val position = service.getCurrentPosition()
            binding.seekBar.progress = position
            binding.tvCurrentTime.text = formatTimerTime(position.toLong())
        }
    }

    private fun onPlaybackChanged(playing: Boolean) {
        binding.btnPlayPause.setImageResource(if (playing) R.drawable.ic_pause_large else R.drawable.ic_play_large)
        // Refreshes the seek bar at once so pausing or resuming does not wait up to a second for
        // the next tick.
        updateProgress()
    }

    /** Icon for the mode cyclePlayMode has reached: repeat off is the dimmed repeat icon. */
    private fun updatePlayModeIcon() {
        val service = musicService ?: return
        // Shuffle is checked first, so it wins over any repeat mode; with repeat OFF the plain
        // repeat icon is shown at 40% opacity.
        val (icon, alpha) = when {
            service.isShuffleEnabled -> R.drawable.ic_shuffle to 1f
            service.repeatMode == RepeatMode.ALL -> R.drawable.ic_repeat to 1f
            service.repeatMode == RepeatMode.ONE -> R.drawable.ic_repeat_one to 1f
            else -> R.drawable.ic_repeat to 0.4f
        }
        binding.btnPlayMode.setImageResource(icon)
        binding.btnPlayMode.alpha = alpha
    }

    private fun toggleFavorite() {
        val item = musicService?.getCurrentQueueItem() ?: return
        // The returned flag is true when the path was added, which chooses the toast text.
        val added = MusicDataManager.toggleFavorite(item.path)
        updateFavoriteIcon(item)
        Toast.makeText(this, if (added) "Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show()
    }

    private fun updateFavoriteIcon(item: QueueItem?) {
        val favorite = item != null && MusicDataManager.isFavorite(item.path)
        binding.btnFavorite.setImageResource(if (favorite) R.drawable.ic_heart_filled else R.drawable.ic_heart)
    }

    // ── Track info and art ────────────────────────────────────────────────

    /**
     * The service announces a track before it starts it, so the title comes from the callback;
     * the queue item is already the new one.
     */
    private fun showTrack(title: String) {
        val item = musicService?.getCurrentQueueItem()
        // A blank title from the callback falls back to the queue item's title, and to an empty
        // string when there is no item.
        binding.tvPlayerTitle.text = title.ifBlank { item?.title ?: "" }
        updateFavoriteIcon(item)
        updateProgress()
        when {
            item == null -> {
                binding.tvPlayerArtist.text = ""
                binding.ivPlayerArt.setImageResource(R.drawable.ic_music_note)
            }
            item.isOnline -> showOnlineTrack(item, title.ifBlank { item.title })
            else -> showLocalTrack(item)
        }
    }

    private fun showOnlineTrack(item: QueueItem, title: String) {
        // Online titles in the form "Artist - Song" yield "Artist"; a title with no " - " shows
        // "Unknown Artist".
        binding.tvPlayerArtist.text = if (title.contains(" - ")) {
            title.substringBefore(" - ").trim()
        } else {
            "Unknown Artist"
        }
        val url = item.thumbnailUrl
        if (url.isNullOrBlank()) {
            binding.ivPlayerArt.setImageResource(R.drawable.ic_music_note)
            return
        }
        // One load fills the image view with a placeholder; the second loads the same URL as a
        // Bitmap and hands it to AlbumArtTarget together with this activity.
        Glide.with(this).load(url).placeholder(R.drawable.ic_music_note).into(binding.ivPlayerArt)
        Glide.with(this).asBitmap().load(url).into(AlbumArtTarget(this))
    }

    /** Artist and embedded picture from the file's metadata; the art falls back to "<name>.jpg". */
    private fun showLocalTrack(item: QueueItem) {
        var artist = ""
        var art: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try {
            if (item.path.startsWith("content://")) {
                retriever.setDataSource(this, Uri.parse(item.path))
            } else {
                retriever.setDataSource(item.path)
            }
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
            // A null embedded picture leaves art null so the sidecar lookup below can run.
            retriever.embeddedPicture?.let { art = BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            Log.w(TAG, "metadata of ${item.path}: ${e.message}")
        } finally {
            // release is called whether or not extraction failed, and an error from it is ignored.
            try { retriever.release() } catch (_: Exception) {}
        }
        if (art == null && !item.path.startsWith("content://")) {
            // The extension is swapped for .jpg, so "/music/song.mp3" looks for "/music/song.jpg";
            // a path with no dot simply gets ".jpg" appended.
            val sidecar = File(item.path.substringBeforeLast(".") + ".jpg")
            if (sidecar.exists()) art = BitmapFactory.decodeFile(sidecar.absolutePath)
        }
        // The retriever can report the literal "<unknown>", which is shown as "Unknown Artist"
        // like a blank value.
        binding.tvPlayerArtist.text = if (artist.isBlank() || artist == "<unknown>") "Unknown Artist" else artist
        // Copied to a val because art is assigned inside a lambda, which stops Kotlin from
        // smart-casting the var.
        val bitmap = art
        if (bitmap != null) {
            binding.ivPlayerArt.setImageBitmap(bitmap)
            updateDynamicBackground(bitmap)
        } else {
            binding.ivPlayerArt.setImageResource(R.drawable.ic_music_note)
        }
    }

    /**
     * Sets the background to the art's average colour, darkened so white text stays readable.
     * The bitmap is scaled down to 16x16 first, which keeps the averaging cheap.
     */
    fun updateDynamicBackground(bitmap: Bitmap) {
        try {
            // 16x16 gives 256 pixels to average, however large the art is.
            val small = Bitmap.createScaledBitmap(bitmap, 16, 16, true)
            val pixels = IntArray(16 * 16)
            small.getPixels(pixels, 0, 16, 0, 0, 16, 16)
            // Sums are Long so adding up to 256 channel values of 255 cannot overflow.
            var r = 0L
            var g = 0L
            var b = 0L
            for (p in pixels) {
                r += Color.red(p)
                g += Color.green(p)
                b += Color.blue(p)
            }
            val n = pixels.size
            val dark = 0.45f
            // r / n is a whole-number average before the darkening; an average red of 200 becomes
            // 200 * 0.45 = 90.
            val colour = Color.rgb((r / n * dark).toInt(), (g / n * dark).toInt(), (b / n * dark).toInt())
            binding.ivPlayerBackground.setImageDrawable(ColorDrawable(colour))
        } catch (e: Exception) {
            Log.w(TAG, "updateDynamicBackground: ${e.message}")
        }
    }

    // ── Queue ─────────────────────────────────────────────────────────────

    private fun showQueueDialog() {
        val service = musicService ?: return
        val queue = service.getQueue()
        if (queue.isEmpty()) {
            Toast.makeText(this, "Queue is empty", Toast.LENGTH_SHORT).show()
            return
        }
        val dialogBinding = DialogQueueBinding.inflate(layoutInflater)
        // The count shown is the full queue size, read once when the dialog opens.
        dialogBinding.tvQueueCount.text = "${queue.size} songs"
        val dialog = MaterialAlertDialogBuilder(this, R.style.Theme_Velmetro_Dialog)
            .setView(dialogBinding.root)
            .create()
        dialogBinding.rvQueue.layoutManager = LinearLayoutManager(this)
        // The adapter receives the current index to mark the playing row; taps go to
        // QueueItemClick, which holds the service and the dialog.
        dialogBinding.rvQueue.adapter = QueueAdapter(queue, service.currentIndex, QueueItemClick(service, dialog))
        // The scroll is skipped when the current index lies outside the queue, such as -1.
        if (service.currentIndex in queue.indices) dialogBinding.rvQueue.scrollToPosition(service.currentIndex)
        dialog.show()
    }

    // ── Equalizer and lyrics ──────────────────────────────────────────────

    private fun openEqualizer() {
        val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL).apply {
            // The session id falls back to 0 when there is no service or player.
            putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicService?.mediaPlayer?.audioSessionId ?: 0)
            putExtra(AudioEffect.EXTRA_PACKAGE_NAME, packageName)
            putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No equalizer found", Toast.LENGTH_SHORT).show()
        }
    }

    private fun searchLyrics() {
        // The service's title is preferred; a blank one falls back to whatever the title view
        // shows, and if that is blank too nothing happens.
        val title = musicService?.currentTitle?.takeIf { it.isNotBlank() } ?: binding.tvPlayerTitle.text.toString()
        if (title.isBlank()) return
        val query = "$title lyrics"
        try {
            // A web-search intent is tried first; without a handler the same query is opened as a
            // search page in a browser.
            startActivity(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query))
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query))))
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── Sleep timer ───────────────────────────────────────────────────────

    private fun onSleepTimerClick() {
        val service = musicService ?: return
        // One button serves two dialogs: a status and cancel dialog while a timer runs, otherwise
        // the length chooser.
        if (service.isSleepTimerActive()) showSleepTimerStatusDialog(service) else showSleepTimerDialog(service)
    }

    private fun attachSleepTimerCallbacks(service: MusicPlayerService) {
        // Both callbacks repost onto the main thread and only update the bar label.
        service.onSleepTimerTick = { ms -> runOnUiThread { binding.tvSleepTimerStatus.text = formatTimerTime(ms) } }
        service.onSleepTimerFinish = { runOnUiThread { binding.tvSleepTimerStatus.text = TIMER_LABEL } }
    }

    /** Chooser for the timer length: a seek bar over [SLEEP_LABELS] and the chosen label above it. */
    private fun showSleepTimerDialog(service: MusicPlayerService) {
        val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Velmetro_Dialog)
        val ctx = builder.context
        val pad = dp(24)
        val valueTv = TextView(ctx).apply {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        }
        val seekBar = SeekBar(ctx).apply {
            // Seven labels give positions 0 to 6; the default position 3 is "30 min".
            max = SLEEP_LABELS.size - 1
            progress = 3
        }
        valueTv.text = SLEEP_LABELS[seekBar.progress]
        seekBar.setOnSeekBarChangeListener(SleepTimerSeekListener(valueTv, SLEEP_LABELS))
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(valueTv)
            addView(seekBar)
        }
        builder.setTitle("Sleep timer")
            .setView(content)
            .setPositiveButton("Start") { _, _ ->
                val minutes = SLEEP_LABELS[seekBar.progress].substringBefore(" ").toInt()
                // Re-attached before starting so this screen holds the timer slots even if another
                // owner replaced them since the connection.
                attachSleepTimerCallbacks(service)
                service.startSleepTimer(minutes * 60_000L)
                // The remaining time is read back from the service rather than computed here.
                binding.tvSleepTimerStatus.text = formatTimerTime(service.sleepTimerRemainingMs)
                Toast.makeText(this, "Music stops in $minutes min", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Shows the time left, counting down each second, with a button that cancels the timer. */
    private fun showSleepTimerStatusDialog(service: MusicPlayerService) {
        val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Velmetro_Dialog)
        val timeTv = TextView(builder.context).apply {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            setPadding(0, dp(16), 0, 0)
            text = formatTimerTime(service.sleepTimerRemainingMs)
        }
        val dialog = builder.setTitle("Sleep timer")
            .setView(timeTv)
            .setPositiveButton("Cancel timer", null)
            .create()
        dialog.show()
        // The updater is posted right after show, which assumes the dialog's views exist by then.
        val updater = SleepTimerUpdater(dialog, service, timeTv, this)
        handler.post(updater)
        // Dismissing the dialog in any way stops its countdown on the shared handler.
        dialog.setOnDismissListener { handler.removeCallbacks(updater) }
        // Set after show() so the click cancels the timer before the dialog closes itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(SleepTimerStatusClickListener(service, this, timeTv, updater, dialog))
    }

    /** "m:ss", or "h:mm:ss" from an hour on; negative times count as 0. */
    fun formatTimerTime(ms: Long): String {
        // For example 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s and formats as "1:02:05";
        // 90000 ms gives "1:30".
        val totalSeconds = ms.coerceAtLeast(0) / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }

    /**
     * Truncates the scaled value: with a density of 2.0, dp(24) is 48 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
