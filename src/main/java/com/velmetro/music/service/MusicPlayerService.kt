/*
 * Plays a queue of songs from a foreground service, using a platform MediaPlayer for local files
 * and content URIs and a single reused ExoPlayer for online URLs, with isStreamingMode deciding
 * which player each control call reaches. Queue navigation (playAtIndex, playNext, playPrevious
 * and the completion handler) funnels into playItem, which picks the player and starts it. Each
 * successful start refreshes the media session metadata, the position ticker and the notification.
 * UI code binds through MusicBinder and registers callbacks in keyed listener maps, while
 * notification buttons come back through onStartCommand and system media controls through the
 * session callback. A counter, playSessionId, tags every stream start so that late ExoPlayer
 * events, retries and thumbnail downloads from an earlier song are dropped.
 */
package com.velmetro.music.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer

import com.velmetro.music.MainActivity
import com.velmetro.music.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs both as a started service, fed by notification actions in onStartCommand, and as a bound
 * one, whose clients call methods on the instance returned by MusicBinder.
 */
class MusicPlayerService : Service() {

    companion object {
        private const val TAG = "MusicPlayerService"
        const val CHANNEL_ID = "music_player_channel"
        const val NOTIFICATION_ID = 1
        const val ACTION_PLAY_PAUSE = "com.velmetro.music.ACTION_PLAY_PAUSE"
        const val ACTION_NEXT = "com.velmetro.music.ACTION_NEXT"
        const val ACTION_PREVIOUS = "com.velmetro.music.ACTION_PREVIOUS"
        const val ACTION_STOP = "com.velmetro.music.ACTION_STOP"
    }

    private val binder = MusicBinder()
    var mediaPlayer: MediaPlayer? = null
        private set
    // Single cached ExoPlayer instance reused across streams
    private var cachedExoPlayer: ExoPlayer? = null
    private var exoPlayer: ExoPlayer? = null
    private var exoPlayerListener: Player.Listener? = null
    private var streamUrl: String? = null
    private var streamRetryCount = 0
    /**
     * Bumped by playUrl and playItem. Listeners, retry runnables and thumbnail jobs capture the
     * value when they start and act only while it still matches, so callbacks from a replaced
     * stream do nothing.
     */
    private var playSessionId = 0L // incremented on each new play request
    /**
     * Holds pending stream retries. playUrl and stopPlayback clear it with
     * removeCallbacksAndMessages(null), so at most the newest retry can run.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * True while an ExoPlayer stream is current; togglePlayPause, seekTo, getCurrentPosition,
     * getDuration and the artwork choice branch on it. playUrl sets it, and stopPlayback, and
     * through it playLocal and playContentUri, clears it.
     */
    private var isStreamingMode = false
    private var onlineThumbnailBitmap: Bitmap? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Kept by this class rather than read from a player on each access; the position ticker, the
     * notification icon and ongoing flag, and the media session state all follow it.
     */
    var isPlaying = false
        private set

    // Listeners for UI callbacks, keyed by registrant
    private val playbackChangedListeners = java.util.concurrent.ConcurrentHashMap<String, (Boolean) -> Unit>()
    /**
     * Each map holds at most one callback per key, so registering again under the same key
     * replaces that callback.
     */
    private val trackChangedListeners = java.util.concurrent.ConcurrentHashMap<String, (String) -> Unit>()
    private val errorListeners = java.util.concurrent.ConcurrentHashMap<String, (String) -> Unit>()
    private val shuffleChangedListeners = java.util.concurrent.ConcurrentHashMap<String, (Boolean) -> Unit>()
    private val repeatChangedListeners = java.util.concurrent.ConcurrentHashMap<String, (RepeatMode) -> Unit>()

    /**
     * Assigning stores the callback under the key "default", replacing the previous default one.
     * Assigning null changes nothing, and reading always yields null. These setters therefore add
     * to registerListener's keyed callbacks rather than replacing them.
     */
    var onPlaybackChanged: ((Boolean) -> Unit)?
        get() = null
        set(value) { if (value != null) playbackChangedListeners["default"] = value }
    var onTrackChanged: ((String) -> Unit)?
        get() = null
        set(value) { if (value != null) trackChangedListeners["default"] = value }
    var onError: ((String) -> Unit)?
        get() = null
        set(value) { if (value != null) errorListeners["default"] = value }
    var onShuffleChanged: ((Boolean) -> Unit)?
        get() = null
        set(value) { if (value != null) shuffleChangedListeners["default"] = value }
    var onRepeatChanged: ((RepeatMode) -> Unit)?
        get() = null
        set(value) { if (value != null) repeatChangedListeners["default"] = value }

    /**
     * A null argument leaves that event's existing callback for the key in place, so a caller can
     * register one event at a time under a shared key. unregisterListener removes the key from all
     * five maps at once.
     */
    fun registerListener(
        key: String,
        onPlayback: ((Boolean) -> Unit)? = null,
        onTrack: ((String) -> Unit)? = null,
        onErr: ((String) -> Unit)? = null,
        onShuffle: ((Boolean) -> Unit)? = null,
        onRepeat: ((RepeatMode) -> Unit)? = null
    ) {
        onPlayback?.let { playbackChangedListeners[key] = it }
        onTrack?.let { trackChangedListeners[key] = it }
        onErr?.let { errorListeners[key] = it }
        onShuffle?.let { shuffleChangedListeners[key] = it }
        onRepeat?.let { repeatChangedListeners[key] = it }
    }

    fun unregisterListener(key: String) {
        playbackChangedListeners.remove(key)
        trackChangedListeners.remove(key)
        errorListeners.remove(key)
        shuffleChangedListeners.remove(key)
        repeatChangedListeners.remove(key)
    }

    /**
     * The values are copied to a list first, so a callback that registers or unregisters a
     * listener does not change the set being called in this round.
     */
    private fun notifyPlaybackChanged(playing: Boolean) {
        playbackChangedListeners.values.toList().forEach { it(playing) }
    }
    private fun notifyTrackChanged(title: String) {
        trackChangedListeners.values.toList().forEach { it(title) }
    }
    private fun notifyError(error: String) {
        errorListeners.values.toList().forEach { it(error) }
    }
    private fun notifyShuffleChanged(shuffle: Boolean) {
        shuffleChangedListeners.values.toList().forEach { it(shuffle) }
    }
    private fun notifyRepeatChanged(mode: RepeatMode) {
        repeatChangedListeners.values.toList().forEach { it(mode) }
    }

    // Sleep timer
    private var sleepTimer: CountDownTimer? = null
    /**
     * Set by startSleepTimer and updated on each tick. isSleepTimerActive treats any value above
     * zero as a running timer, and cancelSleepTimer and onFinish reset it to 0.
     */
    var sleepTimerRemainingMs: Long = 0
        private set

    // Song played callback
    var onSongPlayed: ((path: String) -> Unit)? = null

    // Minimal playback callbacks
    var onCompletion: (() -> Unit)? = null
    var onSleepTimerTick: ((millis: Long) -> Unit)? = null
    var onSleepTimerFinish: (() -> Unit)? = null
    var onQueueExhausted: (() -> Unit)? = null

    // Multi-song queue
    private val queue = mutableListOf<QueueItem>()
    /**
     * -1 means no current song. playNext, playNextInternal and playPrevious return false at once
     * while it is negative.
     */
    var currentIndex = -1
        private set
    var isShuffleEnabled = false
        private set
    var repeatMode: RepeatMode = RepeatMode.OFF
        private set
    /**
     * Indices already played under shuffle, in play order. getNextShuffleIndex picks only indices
     * not in it, and playPrevious pops its last entry to step back.
     */
    private var shuffleHistory = mutableListOf<Int>()

    // Position update handler
    private val positionUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Repeats every 1000 ms while isPlaying holds, pushing the current position into the media
     * session. Once isPlaying is false, the next run posts nothing and the loop ends until
     * startPositionUpdates is called again.
     */
    private val positionUpdateRunnable = object : Runnable {
        override fun run() {
            if (isPlaying) {
                updateMediaSessionPlaybackState()
                positionUpdateHandler.postDelayed(this, 1000)
            }
        }
    }

    var currentTitle: String = ""
        private set

    /**
     * getService hands back the service instance itself, so a bound client calls its methods
     * directly.
     */
    inner class MusicBinder : Binder() {
        fun getService(): MusicPlayerService = this@MusicPlayerService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The channel must exist before any notification is posted to it, and the session must exist
     * before updateNotification reads its token.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        initMediaSession()
    }

    private fun initMediaSession() {
        mediaSession = MediaSessionCompat(this, "VelmetroMediaSession").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    // Checked against isPlaying so that a play request on a playing session, or a
                    // pause on a paused one, does not flip the state the wrong way.
                    if (!isPlaying) togglePlayPause()
                }
                override fun onPause() {
                    if (isPlaying) togglePlayPause()
                }
                override fun onSkipToNext() {
                    playNext()
                }
                override fun onSkipToPrevious() {
                    playPrevious()
                }
                // Same teardown as ACTION_STOP in onStartCommand: playback stops, the notification
                // is removed and the service ends.
                override fun onStop() {
                    stopPlayback()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                // The session supplies a Long, which is narrowed to Int for seekTo. The session
                // state and notification are then refreshed so the new position shows at once.
                override fun onSeekTo(pos: Long) {
                    seekTo(pos.toInt())
                    updateMediaSessionPlaybackState()
                    updateNotification()
                }
            })
            isActive = true
        }
    }

    private fun updateMediaSessionPlaybackState() {
        // Speed 1 while playing and 0 while paused, so session clients advance the shown position
        // only during playback.
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        val position = getCurrentPosition().toLong()
        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_STOP
            )
            .setState(state, position, if (isPlaying) 1f else 0f)
        mediaSession?.setPlaybackState(stateBuilder.build())
    }

    private fun startPositionUpdates() {
        positionUpdateHandler.removeCallbacks(positionUpdateRunnable)
        positionUpdateHandler.post(positionUpdateRunnable)
    }

    private fun stopPositionUpdates() {
        positionUpdateHandler.removeCallbacks(positionUpdateRunnable)
    }

    /**
     * The bitmap is always stored but shown only while streaming; local songs use embedded art
     * from getAlbumArt instead.
     */
    fun setOnlineThumbnail(bitmap: Bitmap?) {
        onlineThumbnailBitmap = bitmap
        if (isStreamingMode) {
            updateMediaSessionMetadata()
            updateNotification()
        }
    }

    private fun updateMediaSessionMetadata() {
        // Online items get an artist guessed from the title, and local ones read the file's artist
        // tag. A blank title or artist falls back to a fixed label.
        val duration = getDuration().toLong()
        val isCurrentOnline = getCurrentQueueItem()?.isOnline ?: false
        val artistName = if (isCurrentOnline) {
            extractArtistFromTitle(currentTitle)
        } else {
            getArtistName()
        }
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle.ifBlank { "Velmetro" })
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName.ifBlank { "Velmetro" })
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            .apply {
                val bitmap = if (isStreamingMode) onlineThumbnailBitmap else getAlbumArt()
                bitmap?.let { putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it) }
            }
            .build()
        mediaSession?.setMetadata(metadata)
    }

    /**
     * Separators are tried in list order, and the first one whose trimmed prefix is 2 to 40
     * characters long wins. For example, "Some Band - Hit Song" yields "Some Band". A title that
     * starts with the separator (index 0), or whose prefix trims to 41 characters, skips that
     * separator. Returns an empty string when none fits.
     */
    private fun extractArtistFromTitle(title: String): String {
        for (sep in listOf(" | ", " - ", " || ", " // ", " ~ ")) {
            val idx = title.indexOf(sep)
            if (idx > 0) {
                val candidate = title.substringBefore(sep).trim()
                if (candidate.length in 2..40) return candidate
            }
        }
        return ""
    }

    /**
     * Notification buttons arrive here as intent actions. Each control action returns
     * START_STICKY, while stop ends the service and returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY_PAUSE -> {
                togglePlayPause()
                return START_STICKY
            }
            ACTION_NEXT -> {
                playNext()
                return START_STICKY
            }
            ACTION_PREVIOUS -> {
                playPrevious()
                return START_STICKY
            }
            ACTION_STOP -> {
                stopPlayback()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Null intent with no player: nothing to resume, so stop
        if (intent == null && mediaPlayer == null && exoPlayer == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Otherwise an intent that arrives with nothing playing shows the idle notification, and
        // active playback reposts the full player notification. A null intent with an idle player
        // posts nothing.
        if ((mediaPlayer == null && exoPlayer == null) || !isPlaying) {
            // Not playing — show idle notification
            if (intent != null) {
                showIdleNotification()
            }
        } else {
            updateNotification()
        }
        return START_NOT_STICKY
    }

    /**
     * Calls startForeground with a plain notification that has no controls. Tapping it brings
     * MainActivity forward through CLEAR_TOP and SINGLE_TOP instead of stacking a new copy.
     */
    private fun showIdleNotification() {
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val contentPendingIntent = PendingIntent.getActivity(
            this, 0, contentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Music Player")
            .setContentText("Ready to play")
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentIntent(contentPendingIntent)
            .setOngoing(false)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    // ── Queue management ──────────────────────────────────────────────────

    fun setQueue(items: List<QueueItem>, startIndex: Int) {
        // Replaces the queue without starting playback. startIndex is stored as given, not checked
        // against the list, and seeds the shuffle history so shuffle will not pick that song again
        // first.
        queue.clear()
        queue.addAll(items)
        currentIndex = startIndex
        shuffleHistory.clear()
        if (currentIndex >= 0) shuffleHistory.add(currentIndex)
    }

    /**
     * Adds to the end only; currentIndex and the shuffle history are untouched, so new items
     * become candidates for later next or shuffle picks.
     */
    fun appendToQueue(items: List<QueueItem>) {
        queue.addAll(items)
    }

    fun getQueueSize(): Int = queue.size

    fun getQueue(): List<QueueItem> = queue.toList()

    /**
     * Null when currentIndex is -1 or past the list, for example after setQueue with an
     * out-of-range startIndex.
     */
    fun getCurrentQueueItem(): QueueItem? = if (currentIndex in queue.indices) queue[currentIndex] else null

    /**
     * Out-of-range indices are ignored. Under shuffle, the chosen index joins the history, so
     * shuffle will not repeat it and playPrevious can step back to the song before it.
     */
    fun playAtIndex(index: Int) {
        if (index !in queue.indices) return
        currentIndex = index
        if (isShuffleEnabled) {
            shuffleHistory.add(currentIndex)
        }
        playItem(queue[currentIndex])
    }

    fun toggleShuffle() {
        // Turning shuffle on restarts the history from the current song. Turning it off keeps the
        // old history, which playNext and playPrevious ignore while shuffle is off.
        isShuffleEnabled = !isShuffleEnabled
        if (isShuffleEnabled) {
            shuffleHistory.clear()
            if (currentIndex >= 0) shuffleHistory.add(currentIndex)
        }
        notifyShuffleChanged(isShuffleEnabled)
    }

    fun toggleRepeat() {
        // Cycles OFF, then ALL, then ONE, then back to OFF, and tells listeners the new mode.
        repeatMode = when (repeatMode) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
        notifyRepeatChanged(repeatMode)
    }

    fun cyclePlayMode() {
        // Steps through four states: OFF, then repeat ALL, then repeat ONE, then shuffle with
        // repeat OFF, then OFF without shuffle. Any state with shuffle on, whatever its repeat
        // mode, goes to the plain state. Both listener groups are notified each time, even when
        // one value stays the same.
        if (!isShuffleEnabled && repeatMode == RepeatMode.OFF) {
            repeatMode = RepeatMode.ALL
        } else if (!isShuffleEnabled && repeatMode == RepeatMode.ALL) {
            repeatMode = RepeatMode.ONE
        } else if (!isShuffleEnabled && repeatMode == RepeatMode.ONE) {
            repeatMode = RepeatMode.OFF
            isShuffleEnabled = true
            shuffleHistory.clear()
            if (currentIndex >= 0) shuffleHistory.add(currentIndex)
        } else if (isShuffleEnabled) {
            isShuffleEnabled = false
            repeatMode = RepeatMode.OFF
        }
        notifyShuffleChanged(isShuffleEnabled)
        notifyRepeatChanged(repeatMode)
    }

    // ── Playback methods ──────────────────────────────────────────────────

    fun playLocal(path: String, title: String) {
        // stopPlayback releases any previous MediaPlayer, drops the active stream and clears
        // streaming mode, so the controls reach this new player.
        stopPlayback()
        isStreamingMode = false
        onlineThumbnailBitmap = null
        currentTitle = title
        val player = MediaPlayer()
        try {
            mediaPlayer = player.apply {
                setDataSource(path)
                // prepare runs synchronously on the calling thread, so a slow or unreadable source
                // blocks or throws here before anything is marked as playing.
                prepare()
                start()
            }
            isPlaying = true
            notifyPlaybackChanged(true)
            setupMediaPlayerListeners()
            updateMediaSessionMetadata()
            startPositionUpdates()
            updateNotification()
        } catch (e: Exception) {
            // mediaPlayer is assigned only after setDataSource, prepare and start succeed. A
            // failure there leaves it unassigned, and the new player is released here. A failure
            // after assignment keeps the player as current.
            if (mediaPlayer !== player) player.release()
            Log.e(TAG, "playLocal error: ${e.message}")
            notifyError("Cannot play: ${e.message}")
        }
    }

    fun playContentUri(uri: android.net.Uri, title: String) {
        stopPlayback()
        isStreamingMode = false
        onlineThumbnailBitmap = null
        currentTitle = title
        val player = MediaPlayer()
        try {
            mediaPlayer = player.apply {
                // Content URIs need the service as Context so MediaPlayer can open them through
                // the content resolver; otherwise the flow matches playLocal.
                setDataSource(this@MusicPlayerService, uri)
                prepare()
                start()
            }
            isPlaying = true
            notifyPlaybackChanged(true)
            setupMediaPlayerListeners()
            updateMediaSessionMetadata()
            startPositionUpdates()
            updateNotification()
        } catch (e: Exception) {
            if (mediaPlayer !== player) player.release()
            Log.e(TAG, "playContentUri error: ${e.message}")
            notifyError("Cannot play: ${e.message}")
        }
    }

    /**
     * The first call builds the ExoPlayer and caches it. Later calls detach the previous listener,
     * then stop and clear the player, so the old stream's events and media cannot carry over into
     * the next one.
     */
    private fun getOrCreateExoPlayer(): ExoPlayer {
        cachedExoPlayer?.let { player ->
            // Clean state on reuse
            exoPlayerListener?.let { player.removeListener(it) }
            player.stop()
            player.clearMediaItems()
            return player
        }
        // DefaultLoadControl durations in ms: keep at least 2000 and at most 30000 buffered, begin
        // playback once 250 are buffered, and resume after a rebuffer once 1000 are buffered.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2000, 30000, 250, 1000)
            .build()
        val player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .build()
        cachedExoPlayer = player
        return player
    }

    /**
     * Starts asynchronously: isPlaying stays false, and listeners, session and notification show
     * the paused state, until the listener sees STATE_READY. isRetry keeps the retry count; every
     * other call resets it to 0.
     */
    fun playUrl(url: String, title: String, isRetry: Boolean = false) {
        // Only the MediaPlayer is released; the ExoPlayer reference survives so
        // getOrCreateExoPlayer can reset and reuse it.
        stopMediaPlayerOnly()
        retryHandler.removeCallbacksAndMessages(null)
        currentTitle = title
        isStreamingMode = true
        streamUrl = url
        if (!isRetry) streamRetryCount = 0

        isPlaying = false
        notifyPlaybackChanged(false)
        updateMediaSessionMetadata()
        updateNotification()

        // Captured below by the listener and the retry runnable. Any later play request changes
        // playSessionId and turns their callbacks into no-ops.
        playSessionId++
        val sessionId = playSessionId

        try {
            val player = getOrCreateExoPlayer()
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (sessionId != playSessionId) return
                    when (state) {
                        Player.STATE_READY -> {
                            // READY can be reported more than once for one stream, and the guard
                            // limits the start-up work to the first report. The retry budget
                            // resets only once playback actually begins.
                            if (!isPlaying) {
                                isPlaying = true
                                streamRetryCount = 0
                                notifyPlaybackChanged(true)
                                updateMediaSessionMetadata()
                                startPositionUpdates()
                                updateNotification()
                                Log.d(TAG, "ExoPlayer: playback started")
                            }
                        }
                        Player.STATE_BUFFERING -> {
                            Log.d(TAG, "ExoPlayer: buffering...")
                        }
                        // Same end-of-song path as the MediaPlayer completion listener: the repeat
                        // mode decides what plays next.
                        Player.STATE_ENDED -> {
                            isPlaying = false
                            notifyPlaybackChanged(false)
                            onCompletion?.invoke()
                            handleSongCompletion()
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (sessionId != playSessionId) return
                    Log.e(TAG, "ExoPlayer error: ${error.message} (retry=$streamRetryCount)")
                    isPlaying = false
                    notifyPlaybackChanged(false)

                    // Up to three retries, 500 ms apart. Errors seen at counts 0, 1 and 2 each
                    // schedule a retry. The fourth error, at count 3, resets the count and reports
                    // the song as unavailable, making four attempts in all.
                    if (streamRetryCount < 3) {
                        streamRetryCount++
                        retryHandler.postDelayed({
                            if (sessionId == playSessionId) {
                                // The retry is a fresh playUrl call with isRetry set, so it gets a
                                // new session id while keeping the count.
                                playUrl(url, title, isRetry = true)
                            }
                        }, 500)
                    } else {
                        streamRetryCount = 0
                        notifyError("Song not available, try another")
                    }
                }
            }
            // Stored so getOrCreateExoPlayer, stopPlayback and releaseExoPlayer can detach exactly
            // this listener.
            exoPlayerListener = listener
            player.addListener(listener)
            player.setMediaItem(MediaItem.fromUri(url))
            player.playWhenReady = true
            player.prepare()
            // exoPlayer becomes the active player only after prepare returns. A throw before then
            // leaves exoPlayer as it was and reports a stream error.
            exoPlayer = player
        } catch (e: Exception) {
            Log.e(TAG, "playUrl error: ${e.message}")
            notifyError("Cannot stream: ${e.message}")
        }
    }

    /** Stop MediaPlayer only, preserving streaming mode */
    private fun stopMediaPlayerOnly() {
        // Failures in stop or release are logged and ignored, and the reference is cleared either
        // way so no later call reaches the released player.
        try {
            mediaPlayer?.let { mp ->
                if (mp.isPlaying) mp.stop()
                mp.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "stopMediaPlayerOnly: ${e.message}")
        }
        mediaPlayer = null
    }

    /**
     * Runs when a song ends on either player. OFF advances without wrapping. ALL tries the same
     * step and, at the end of the queue, lets playNext wrap around. ONE replays the current item
     * through playItem, so a local song is reported to onSongPlayed again. onQueueExhausted fires
     * here only when the finished song was online.
     */
    private fun handleSongCompletion() {
        val wasOnline = getCurrentQueueItem()?.isOnline == true
        when (repeatMode) {
            RepeatMode.OFF -> {
                if (!playNextInternal() && wasOnline) {
                    onQueueExhausted?.invoke()
                }
            }
            RepeatMode.ALL -> {
                if (!playNextInternal()) {
                    // Wrap around to the start of the queue
                    if (!playNext() && wasOnline) {
                        onQueueExhausted?.invoke()
                    }
                }
            }
            RepeatMode.ONE -> {
                // Repeat same song — guard against empty queue
                if (queue.isNotEmpty() && currentIndex >= 0 && currentIndex < queue.size) {
                    playItem(queue[currentIndex])
                }
                // If queue is empty with RepeatMode.ONE, do nothing (repeat applies to nothing)
            }
        }
    }

    private fun playItem(item: QueueItem) {
        notifyTrackChanged(item.title)
        // Only report local songs as played (online content excluded)
        if (!item.isOnline) onSongPlayed?.invoke(item.path)
        if (item.isOnline) {
            // Clears the previous song's art so the notification does not show it while the new
            // thumbnail downloads.
            onlineThumbnailBitmap = null
            // The id is read after playUrl, which bumps it again, so the thumbnail job carries the
            // same id as the new stream's listener.
            playSessionId++
            playUrl(item.path, item.title)
            val sessionId = playSessionId
            // Load thumbnail via direct HTTP download
            val thumbUrl = item.thumbnailUrl
            if (!thumbUrl.isNullOrBlank()) {
                loadOnlineThumbnailFromUrl(thumbUrl, sessionId)
            }
        } else if (item.path.startsWith("content://")) {
            playContentUri(android.net.Uri.parse(item.path), item.title)
        } else {
            playLocal(item.path, item.title)
        }
    }

    /**
     * At most one download is tracked; each new one cancels the last.
     */
    private var thumbnailLoadJob: Job? = null
    /**
     * The IO dispatcher carries the blocking HTTP read. SupervisorJob keeps one failed download
     * from cancelling the scope for later ones, and onDestroy cancels the whole scope.
     */
    private val thumbnailLoadScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO + kotlinx.coroutines.SupervisorJob())

    /** Download thumbnail directly from a URL. */
    private fun loadOnlineThumbnailFromUrl(url: String, sessionId: Long) {
        // A stale job may still finish its download; the session checks below keep its bitmap from
        // being applied.
        thumbnailLoadJob?.cancel()
        thumbnailLoadJob = thumbnailLoadScope.launch {
            try {
                val bitmap = try {
                    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.doInput = true
                    try {
                        connection.connect()
                        // decodeStream yields null for data it cannot decode, which the bitmap
                        // check below treats like a failed download.
                        connection.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Online thumbnail download failed: ${e.message}")
                    null
                }

                // Checked once on the IO thread to skip the thread switch for a stale result, and
                // again on the main thread, since a new play request can change playSessionId in
                // between.
                if (bitmap != null && sessionId == playSessionId) {
                    withContext(kotlinx.coroutines.Dispatchers.Main) {
                        if (sessionId == playSessionId) {
                            onlineThumbnailBitmap = bitmap
                            if (isStreamingMode) {
                                updateMediaSessionMetadata()
                                updateNotification()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "loadOnlineThumbnailFromUrl error: ${e.message}")
            }
        }
    }

    /**
     * Picks a random index not yet in the shuffle history. Returns -1 when the queue has at most
     * one item or every index has been played. For example, a queue of 4 with history [2, 0]
     * chooses between 1 and 3.
     */
    private fun getNextShuffleIndex(): Int {
        if (queue.size <= 1) return -1
        val available = (0 until queue.size).filter { it !in shuffleHistory }
        return if (available.isNotEmpty()) available.random() else -1
    }

    /**
     * Advances one step without wrapping and without calling onQueueExhausted, returning false at
     * the end. This lets handleSongCompletion decide about wrapping from the repeat mode alone.
     */
    private fun playNextInternal(): Boolean {
        if (queue.isEmpty() || currentIndex < 0) return false
        val nextIndex = if (isShuffleEnabled) {
            getNextShuffleIndex()
        } else {
            if (currentIndex + 1 >= queue.size) -1 else currentIndex + 1
        }
        if (nextIndex < 0) return false

        currentIndex = nextIndex
        if (isShuffleEnabled) shuffleHistory.add(currentIndex)
        playItem(queue[currentIndex])
        return true
    }

    /**
     * Unlike playNextInternal, this reaches past the end. With repeat ALL it wraps: shuffle
     * restarts its history with a random song, possibly the one just played, and plain order
     * returns to index 0. Otherwise it fires onQueueExhausted when the current song is online and
     * returns false.
     */
    fun playNext(): Boolean {
        if (queue.isEmpty() || currentIndex < 0) return false

        if (isShuffleEnabled) {
            val nextIndex = getNextShuffleIndex()
            if (nextIndex >= 0) {
                currentIndex = nextIndex
                shuffleHistory.add(currentIndex)
                playItem(queue[currentIndex])
                return true
            }
            // Shuffle exhausted: if RepeatMode.ALL, reset and play a random item
            if (repeatMode == RepeatMode.ALL) {
                shuffleHistory.clear()
                currentIndex = (0 until queue.size).random()
                shuffleHistory.add(currentIndex)
                playItem(queue[currentIndex])
                return true
            }
            if (getCurrentQueueItem()?.isOnline == true) {
                onQueueExhausted?.invoke()
            }
            return false
        } else {
            val nextIndex = if (currentIndex + 1 >= queue.size) {
                if (repeatMode == RepeatMode.ALL) {
                    currentIndex = 0
                    playItem(queue[currentIndex])
                    return true
                }
                if (getCurrentQueueItem()?.isOnline == true) {
                    onQueueExhausted?.invoke()
                }
                return false
            } else {
                currentIndex + 1
            }
            currentIndex = nextIndex
            playItem(queue[currentIndex])
            return true
        }
    }

    /**
     * Checks in order: past 3000 ms on a MediaPlayer song, it restarts the song; under shuffle
     * with history, it steps back in the history; at index 0, it wraps to the last item only with
     * repeat ALL and otherwise restarts the song; otherwise it plays index - 1. Returns false only
     * with an empty queue or no current index.
     */
    fun playPrevious(): Boolean {
        if (queue.isEmpty() || currentIndex < 0) return false

        // If more than 3 seconds in, restart current song
        if (getCurrentPosition() > 3000 && mediaPlayer != null) {
            seekTo(0)
            return true
        }

        // Respect shuffle: go back to previous shuffle entry if available
        if (isShuffleEnabled && shuffleHistory.size > 1) {
            // Example: history [3, 1, 4] drops 4 and plays index 1, leaving [3, 1]; the replayed
            // song is not added again.
            shuffleHistory.removeAt(shuffleHistory.size - 1)
            currentIndex = shuffleHistory.last()
            playItem(queue[currentIndex])
            return true
        }

        val prevIndex = if (currentIndex - 1 < 0) {
            if (repeatMode == RepeatMode.ALL) queue.size - 1
            else {
                seekTo(0)
                return true
            }
        } else {
            currentIndex - 1
        }

        currentIndex = prevIndex
        playItem(queue[currentIndex])
        return true
    }

    /**
     * Both listeners attach to the player currently stored, so this must run after mediaPlayer is
     * assigned.
     */
    private fun setupMediaPlayerListeners() {
        mediaPlayer?.setOnCompletionListener {
            isPlaying = false
            notifyPlaybackChanged(false)
            onCompletion?.invoke()
            handleSongCompletion()
        }
        mediaPlayer?.setOnErrorListener { _, what, extra ->
            Log.e(TAG, "Playback error: $what/$extra")
            notifyError("Playback error: $what/$extra")
            isPlaying = false
            notifyPlaybackChanged(false)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance the queue.
            true
        }
    }

    /**
     * Acts on whichever player the mode selects and does nothing when that player is null. The
     * player's own isPlaying decides the direction; this class's flag, the ticker, the listeners,
     * the session and the notification are brought in line afterwards.
     */
    fun togglePlayPause() {
        if (isStreamingMode) {
            exoPlayer?.let { player ->
                try {
                    if (player.isPlaying) {
                        player.pause()
                        isPlaying = false
                        stopPositionUpdates()
                    } else {
                        player.play()
                        isPlaying = true
                        startPositionUpdates()
                    }
                    notifyPlaybackChanged(isPlaying)
                    updateMediaSessionPlaybackState()
                    updateNotification()
                } catch (e: Exception) {
                    Log.e(TAG, "togglePlayPause exo error: ${e.message}")
                }
            }
        } else {
            mediaPlayer?.let { player ->
                try {
                    if (player.isPlaying) {
                        player.pause()
                        isPlaying = false
                        stopPositionUpdates()
                    } else {
                        player.start()
                        isPlaying = true
                        startPositionUpdates()
                    }
                    notifyPlaybackChanged(isPlaying)
                    updateMediaSessionPlaybackState()
                    updateNotification()
                } catch (e: Exception) {
                    Log.e(TAG, "togglePlayPause error: ${e.message}")
                }
            }
        }
    }

    /**
     * Position in milliseconds. Errors are logged and dropped, and with no active player nothing
     * happens.
     */
    fun seekTo(position: Int) {
        try {
            if (isStreamingMode) {
                exoPlayer?.seekTo(position.toLong())
            } else {
                mediaPlayer?.seekTo(position)
            }
        } catch (e: Exception) {
            Log.e(TAG, "seekTo error: ${e.message}")
        }
    }

    /**
     * Returns 0 when there is no active player or the player call throws.
     */
    fun getCurrentPosition(): Int {
        return try {
            if (isStreamingMode) {
                exoPlayer?.currentPosition?.toInt() ?: 0
            } else {
                mediaPlayer?.currentPosition ?: 0
            }
        } catch (e: Exception) { 0 }
    }

    fun getDuration(): Int {
        return try {
            if (isStreamingMode) {
                // ExoPlayer reports a negative duration while the length is unknown; that case and
                // 0 both come out as 0.
                exoPlayer?.duration?.let { if (it > 0) it.toInt() else 0 } ?: 0
            } else {
                mediaPlayer?.duration ?: 0
            }
        } catch (e: Exception) { 0 }
    }

    /**
     * Replaces any running timer. CountDownTimer reports the time left about once a second;
     * onFinish zeroes the remaining time, calls onSleepTimerFinish and starts the fade.
     */
    fun startSleepTimer(durationMs: Long) {
        cancelSleepTimer()
        sleepTimerRemainingMs = durationMs
        sleepTimer = object : CountDownTimer(durationMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                sleepTimerRemainingMs = millisUntilFinished
                onSleepTimerTick?.invoke(millisUntilFinished)
            }
            override fun onFinish() {
                sleepTimerRemainingMs = 0
                onSleepTimerFinish?.invoke()
                fadeOutAndStop()
            }
        }.start()
    }

    fun cancelSleepTimer() {
        sleepTimer?.cancel()
        sleepTimer = null
        sleepTimerRemainingMs = 0
    }

    fun isSleepTimerActive(): Boolean = sleepTimerRemainingMs > 0

    /**
     * Lowers the MediaPlayer volume by 0.05 every 100 ms, about 20 steps or two seconds from full
     * volume. It then pauses and restores full volume so a later resume is not silent. Returns at
     * once when no MediaPlayer is set.
     */
    private fun fadeOutAndStop() {
        val mp = mediaPlayer ?: return
        try {
            Handler(Looper.getMainLooper()).apply {
                // Lives outside the runnable so each run sees the value the previous run left.
                var volume = 1f
                val fadeRunnable = object : Runnable {
                    override fun run() {
                        // A skip or stop meanwhile has released this player: the fade ends.
                        if (mp !== mediaPlayer) return
                        volume -= 0.05f
                        if (volume <= 0f) {
                            mp.pause()
                            mp.setVolume(1f, 1f)
                            isPlaying = false
                            notifyPlaybackChanged(false)
                            updateNotification()
                        } else {
                            mp.setVolume(volume, volume)
                            postDelayed(this, 100)
                        }
                    }
                }
                post(fadeRunnable)
            }
        } catch (e: Exception) {
            stopPlayback()
        }
    }

    /**
     * Leaves the queue, currentIndex and the cached ExoPlayer in place, clearing only the active
     * player references and the playing state.
     */
    fun stopPlayback() {
        // A failed stream's pending retry would restart it over a local song or after a stop.
        retryHandler.removeCallbacksAndMessages(null)
        try {
            exoPlayer?.let { player ->
                exoPlayerListener?.let { player.removeListener(it) }
                player.stop()
                player.clearMediaItems()
            }
        } catch (e: Exception) {
            Log.w(TAG, "stopPlayback exo: ${e.message}")
        }
        // Drop the active reference; the cached instance stays for reuse
        exoPlayer = null
        try {
            mediaPlayer?.let { player ->
                if (player.isPlaying) player.stop()
                player.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "stopPlayback: ${e.message}")
        }
        mediaPlayer = null
        // Cleared so that controls take the MediaPlayer branch, which has no player until the next
        // play call.
        isStreamingMode = false
        isPlaying = false
        stopPositionUpdates()
        updateMediaSessionPlaybackState()
        notifyPlaybackChanged(false)
    }

    /** Releases the cached ExoPlayer */
    fun releaseExoPlayer() {
        // Frees the cached player for good; the next playUrl builds a new one through
        // getOrCreateExoPlayer.
        try {
            cachedExoPlayer?.let { player ->
                exoPlayerListener?.let { player.removeListener(it) }
                player.stop()
                player.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "releaseExoPlayer: ${e.message}")
        }
        cachedExoPlayer = null
        exoPlayer = null
        exoPlayerListener = null
    }

    /**
     * Notification channels exist only from API 26 on, and older versions post without one. Low
     * importance keeps the playback notification silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Music Player",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Music playback controls"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Each control gets its own request code and action, so the four PendingIntents stay separate.
     * FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a duplicate.
     */
    private fun createActionIntent(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, MusicPlayerService::class.java).apply {
            setAction(action)
        }
        return PendingIntent.getService(this, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Reads embedded artwork from the current local item. Online items, a missing file and any
     * retriever error all give null, and the retriever is released in every case.
     */
    private fun getAlbumArt(): android.graphics.Bitmap? {
        val item = getCurrentQueueItem() ?: return null
        if (item.isOnline) return null
        var bitmap: android.graphics.Bitmap? = null
        val retriever = android.media.MediaMetadataRetriever()
        try {
            if (item.path.startsWith("content://")) {
                retriever.setDataSource(this, android.net.Uri.parse(item.path))
            } else {
                val file = java.io.File(item.path)
                if (!file.exists()) return null
                retriever.setDataSource(item.path)
            }
            val artBytes = retriever.embeddedPicture
            if (artBytes != null) {
                bitmap = android.graphics.BitmapFactory.decodeByteArray(artBytes, 0, artBytes.size)
            }
        } catch (_: Exception) {
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
        return bitmap
    }

    /**
     * Returns the artist tag of the current local item, or an empty string for online items,
     * errors, blank tags and the placeholder "<unknown>". Callers then fall back to their own
     * label.
     */
    private fun getArtistName(): String {
        val item = getCurrentQueueItem() ?: return ""
        if (item.isOnline) return ""
        var artist = ""
        val retriever = android.media.MediaMetadataRetriever()
        try {
            if (item.path.startsWith("content://")) {
                retriever.setDataSource(this, android.net.Uri.parse(item.path))
            } else {
                retriever.setDataSource(item.path)
            }
            artist = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
            if (artist.isBlank() || artist == "<unknown>") artist = ""
        } catch (_: Exception) {
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
        return artist
    }

    /**
     * Rebuilds the whole notification and reposts it through startForeground, so every refresh
     * also keeps the service in the foreground. For a local song it opens the file twice, through
     * getArtistName and getAlbumArt, on the calling thread.
     */
    private fun updateNotification() {
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val contentPendingIntent = PendingIntent.getActivity(
            this, 0, contentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val prevAction = NotificationCompat.Action.Builder(
            R.drawable.ic_previous, "Previous",
            createActionIntent(ACTION_PREVIOUS, 1)
        ).build()

        val playPauseAction = NotificationCompat.Action.Builder(
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play,
            if (isPlaying) "Pause" else "Play",
            createActionIntent(ACTION_PLAY_PAUSE, 2)
        ).build()

        val nextAction = NotificationCompat.Action.Builder(
            R.drawable.ic_next, "Next",
            createActionIntent(ACTION_NEXT, 3)
        ).build()

        val stopAction = NotificationCompat.Action.Builder(
            R.drawable.ic_close, "Stop",
            createActionIntent(ACTION_STOP, 4)
        ).build()

        val isCurrentOnline = getCurrentQueueItem()?.isOnline == true
        val artistName = if (isCurrentOnline) extractArtistFromTitle(currentTitle) else getArtistName()
        // Falls back to the play state when no artist is known; for example, an online title
        // without a separator shows "Playing".
        val subtitle = if (artistName.isNotBlank()) artistName else if (isPlaying) "Playing" else "Paused"

        val bitmap = if (isStreamingMode) onlineThumbnailBitmap else getAlbumArt()

        // Refreshed here so the session state matches the play or pause button built above.
        updateMediaSessionPlaybackState()

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(currentTitle.ifBlank { "Velmetro" })
            .setContentText(subtitle)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentIntent(contentPendingIntent)
            .setOngoing(isPlaying)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(prevAction)
            .addAction(playPauseAction)
            .addAction(nextAction)
            .addAction(stopAction)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView()
            )

        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        }

        startForeground(NOTIFICATION_ID, builder.build())
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stop playback and release all media resources when user swipes app away
        stopPlayback()
        releaseExoPlayer()
        // The boolean true removes the notification while leaving the foreground, as
        // STOP_FOREGROUND_REMOVE does elsewhere in this class.
        stopForeground(true)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Tears down in order: players first, then the ticker and thumbnail work, then the media
     * session. Once the scope is cancelled, any job launched into it is cancelled at once.
     */
    override fun onDestroy() {
        stopPlayback()
        releaseExoPlayer()
        stopPositionUpdates()
        try {
            thumbnailLoadJob?.cancel()
            thumbnailLoadScope.cancel()
        } catch (_: Exception) {}
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

}
