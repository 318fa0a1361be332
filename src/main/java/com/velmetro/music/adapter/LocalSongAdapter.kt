/*
 * Binds a list of songs to RecyclerView rows that show title, artist, an optional duration and an
 * artwork icon. Artwork is looked up in artCache by song path. On a miss the row shows a generated
 * letter tile at once, while loadArtAsync fetches an HTTP cover, or reads embedded or sidecar JPEG
 * art on the IO dispatcher. It applies the result only if the row's ImageView tag still equals
 * that path. preloadArt fills the same cache ahead of binding, and updateSongs prunes entries for
 * paths that leave the list. Background loads resume on Main in an adapter-owned scope, and
 * cancelArtLoads ends that scope for good.
 */
package com.velmetro.music.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmetro.music.R
import com.velmetro.music.model.Song

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Rows report taps through onSongClick; when onMoreClick is null, the more button's listener is
 * set but does nothing.
 */
class LocalSongAdapter(
    private var songs: List<Song>,
    private val onSongClick: (Song, Int) -> Unit,
    private val onMoreClick: ((Song, Int, View) -> Unit)? = null
) : RecyclerView.Adapter<LocalSongAdapter.ViewHolder>() {

    /** Cache de carátulas decodificadas: path -> Bitmap (o null si no tiene) */
    val artCache = mutableMapOf<String, Bitmap?>()

    /** Track which songs have HTTP art loaded for lazy loading */
    private val httpArtLoaded = mutableSetOf<String>()

    /**
     * Created on first use by getPlaceholderBitmap and reused after that.
     */
    private var placeholderBitmap: Bitmap? = null

    /** Bitmap cache for initial letter icons */
    private val initialBitmapCache = mutableMapOf<String, Bitmap>()

    /** Scope para cargas en background */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** Cancels the art loads still running; the screen calls it when it is destroyed. */
    fun cancelArtLoads() = scope.cancel()

    /**
     * Pre-carga carátulas para una lista de canciones de forma suspendida.
     */
    suspend fun preloadArt(context: Context, songList: List<Song>) {
        // Decoding runs on IO into a local map, and artCache is written only after control returns
        // to the caller's context.
        val results = withContext(Dispatchers.IO) {
            val map = mutableMapOf<String, Bitmap?>()
            val options = BitmapFactory.Options().apply {
                // A sample size of 2 halves each dimension, so a 1000x1000 cover decodes at
                // 500x500 with a quarter of the memory.
                inSampleSize = 2
            }
            for (song in songList) {
                // Any path already present is skipped, including one recorded as null, so a song
                // that already failed is not retried here.
                if (artCache.containsKey(song.path)) continue
                var bmp: Bitmap? = null
                val retriever = MediaMetadataRetriever()
                try {
                    // Content URIs need the Context-based data source; plain file paths are passed
                    // as they are.
                    if (song.path.startsWith("content://")) {
                        retriever.setDataSource(context, android.net.Uri.parse(song.path))
                    } else {
                        retriever.setDataSource(song.path)
                    }
                    val embedded = retriever.embeddedPicture
                    if (embedded != null) {
                        bmp = BitmapFactory.decodeByteArray(embedded, 0, embedded.size, options)
                    }
                } catch (_: Exception) {
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource or
                    // embeddedPicture throws.
                    try { retriever.release() } catch (_: Exception) {}
                }
                // Sidecar fallback for files only: "/music/a.mp3" is checked as "/music/a.jpg"; a
                // path with no dot just gets ".jpg" appended.
                if (bmp == null && !song.path.startsWith("content://")) {
                    try {
                        val basePath = song.path.substringBeforeLast(".")
                        val jpgFile = File("$basePath.jpg")
                        if (jpgFile.exists()) {
                            bmp = BitmapFactory.decodeFile(jpgFile.absolutePath, options)
                        }
                    } catch (_: Exception) {}
                }
                // Null is stored as well, so a present key with a null value means "tried, no art
                // found".
                map[song.path] = bmp
            }
            map
        }
        for ((path, bmp) in results) {
            artCache[path] = bmp
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_local_song, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val song = songs[position]
        holder.tvTitle.text = song.title
        holder.tvArtist.text = song.artist
        if (song.duration > 0) {
            holder.tvDuration.text = formatDuration(song.duration)
            holder.tvDuration.visibility = View.VISIBLE
        } else {
            holder.tvDuration.visibility = View.GONE
        }

        // 🔧 Cargar carátula desde caché o extraer en background
        holder.ivIcon.tag = song.path
        // The cache has three states: a bitmap (show it), no key (not tried yet), or a key with
        // null (tried, nothing found). The last two both show the letter tile for now.
        val cached = artCache[song.path]
        if (cached != null) {
            setCachedArt(holder, cached, song)
        } else if (!artCache.containsKey(song.path)) {
            setLetterIcon(holder, song)  // Show letter icon immediately, load art in background
        } else {
            // cached == null and key exists: no art found, show letter icon
            setLetterIcon(holder, song)
        }

        // The listener captures the position as it was at bind time.
        holder.itemView.setOnClickListener { onSongClick(song, position) }

        holder.btnMore.setOnClickListener { anchor ->
            onMoreClick?.invoke(song, position, anchor)
        }

        // Load embedded art in background for items not yet in cache,
        // or load HTTP art that has not been fetched yet
        if (!artCache.containsKey(song.path)) {
            loadArtAsync(holder, song)
        } else if (cached == null) {
            val uri = song.albumArtUri
            // A song already tried with no art gets one HTTP attempt if its album art URI is
            // http(s) and its path is not yet in httpArtLoaded.
            if (uri != null && uri.isNotBlank() && uri.startsWith("http") && song.path !in httpArtLoaded) {
                loadArtAsync(holder, song)
            }
        }
    }

    /**
     * If rounding throws, the row falls back to the letter tile instead of staying blank.
     */
    private fun setCachedArt(holder: ViewHolder, bitmap: Bitmap, song: Song) {
        try {
            val context = holder.itemView.context
            val rounded = getRoundedBitmap(bitmap, 16f, context)
            holder.ivIcon.setPadding(0, 0, 0, 0)
            holder.ivIcon.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.ivIcon.setImageBitmap(rounded)
        } catch (_: Exception) {
            setLetterIcon(holder, song)
        }
    }

    /**
     * Scales the source to a square of its shorter side, so a 400x300 image becomes 300x300,
     * squeezed rather than cropped. It then masks it to rounded corners; at density 2 the 16dp
     * radius is 32px. A new bitmap is built on every call.
     */
    private fun getRoundedBitmap(source: Bitmap, radiusDp: Float, context: Context): Bitmap {
        val density = context.resources.displayMetrics.density
        val radius = radiusDp * density
        val size = minOf(source.width, source.height)
        val scaled = Bitmap.createScaledBitmap(source, size, size, true)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        // SRC_IN keeps the art's pixels only where the rounded rectangle was drawn, so the corners
        // stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(scaled, 0f, 0f, paint)
        return output
    }

    /**
     * Builds a single 200x200 filled square on first call and returns that same instance
     * afterwards.
     */
    private fun getPlaceholderBitmap(): Bitmap {
        if (placeholderBitmap != null) return placeholderBitmap!!
        val bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(0xFF121212.toInt())
        placeholderBitmap = bmp
        return bmp
    }

    private fun setLetterIcon(holder: ViewHolder, song: Song) {
        // Uses the first letter or digit of the title, uppercased; a title with neither, such as
        // "!!!", gets the note symbol.
        val firstChar = song.title.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar() ?: '♪'
        // The key pairs the character with the gradient index, so titles sharing both reuse one
        // bitmap; for example, a hash of 25 with 12 gradients gives index 1.
        val cacheKey = "${firstChar}_${Math.abs(song.title.hashCode()) % gradientColors.size}"

        val bitmap = initialBitmapCache.getOrPut(cacheKey) {
            createInitialBitmap(firstChar, song.title)
        }

        holder.ivIcon.setPadding(0, 0, 0, 0)
        holder.ivIcon.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.ivIcon.setImageBitmap(bitmap)
    }

    /**
     * Draws a 200px tile: a diagonal gradient picked by the same title hash as the cache key, a
     * faint note, and the centred initial.
     */
    private fun createInitialBitmap(initial: Char, title: String): Bitmap {
        val size = 200
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Gradient background based on title hash
        val colors = gradientColors[Math.abs(title.hashCode()) % gradientColors.size]
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, size.toFloat(), size.toFloat(),
                colors[0], colors[1], Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)

        // Semi-transparent music note watermark in background
        val notePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(30, 255, 255, 255)
            textSize = size * 0.6f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // With size 200 the note is placed at (150, 90), toward the upper right, behind the
        // letter.
        canvas.drawText("♪", size * 0.75f, size * 0.45f, notePaint)

        // Draw initial letter with shadow
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.45f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(4f, 0f, 2f, Color.argb(80, 0, 0, 0))
        }
        val textBounds = android.graphics.Rect()
        textPaint.getTextBounds(initial.toString(), 0, 1, textBounds)
        // Centres the glyph vertically. With bounds top -60 and bottom 0, textY = 100 + 30 - 0 =
        // 130, so the glyph spans 70 to 130.
        val textY = size / 2f + textBounds.height() / 2f - textBounds.bottom
        canvas.drawText(initial.toString(), size / 2f, textY, textPaint)

        return bitmap
    }

    /**
     * Twelve start/end pairs indexed by title hash modulo the array size. Reordering or resizing
     * the array changes every title's colors and letter-cache keys.
     */
    private val gradientColors = arrayOf(
        intArrayOf(0xFF1DB954.toInt(), 0xFF1AA34A.toInt()),   // Green
        intArrayOf(0xFFE91E63.toInt(), 0xFFC2185B.toInt()),   // Rose
        intArrayOf(0xFF9C27B0.toInt(), 0xFF7B1FA2.toInt()),   // Purple
        intArrayOf(0xFF3F51B5.toInt(), 0xFF303F9F.toInt()),   // Indigo
        intArrayOf(0xFF2196F3.toInt(), 0xFF1976D2.toInt()),   // Blue
        intArrayOf(0xFF00BCD4.toInt(), 0xFF0097A7.toInt()),   // Cyan
        intArrayOf(0xFFFF5722.toInt(), 0xFFE64A19.toInt()),   // Deep Orange
        intArrayOf(0xFFFF9800.toInt(), 0xFFF57C00.toInt()),   // Orange
        intArrayOf(0xFF607D8B.toInt(), 0xFF455A64.toInt()),   // Blue Grey
        intArrayOf(0xFF795548.toInt(), 0xFF5D4037.toInt()),   // Brown
        intArrayOf(0xFF8BC34A.toInt(), 0xFF689F38.toInt()),   // Light Green
        intArrayOf(0xFFFFEB3B.toInt(), 0xFFFBC02D.toInt()),   // Yellow
    )

    /**
     * Called from onBindViewHolder for rows whose art has not been tried yet, or whose HTTP art
     * has not been fetched yet.
     */
    private fun loadArtAsync(holder: ViewHolder, song: Song) {
        val cacheKey = song.path
        // Si ya hay carátula en caché (el ViewHolder se recicló), restaurarla y salir
        val cached = artCache[cacheKey]
        // A cached bitmap is applied only if the row still shows this song; either way, no load
        // starts.
        if (cached != null) {
            if (holder.ivIcon.tag == cacheKey) {
                setCachedArt(holder, cached, song)
            }
            return
        }

        // For HTTP art
        val uri = song.albumArtUri
        if (uri != null && uri.isNotBlank() && uri.startsWith("http")) {
            // Marked before the request so that rebinds during the download do not start a second
            // fetch. The mark stays after failure until updateSongs removes the path.
            httpArtLoaded.add(cacheKey) // Track as loaded to avoid re-fetching
            scope.launch {
                val bmp = withContext(Dispatchers.IO) {
                    try {
                        val url = java.net.URL(uri)
                        val conn = url.openConnection() as java.net.HttpURLConnection
                        // Connect and read each time out after 5 seconds, and any failure yields
                        // null.
                        conn.connectTimeout = 5000
                        conn.readTimeout = 5000
                        try {
                            conn.inputStream.use { BitmapFactory.decodeStream(it) }
                        } finally {
                            conn.disconnect()
                        }
                    } catch (_: Exception) {
                        null
                    }
                }
                // If the path has left the list meanwhile, the result is dropped, so a cache that
                // updateSongs pruned is not refilled.
                if (songs.none { it.path == cacheKey }) return@launch
                // A null result is cached too; with the path already in httpArtLoaded,
                // onBindViewHolder will not retry it.
                artCache[cacheKey] = bmp
                // The view is touched only if its tag still matches, because a recycled row may
                // now show another song.
                if (bmp != null && holder.ivIcon.tag == cacheKey) {
                    setCachedArt(holder, bmp, song)
                } else if (bmp == null && holder.ivIcon.tag == cacheKey) {
                    setLetterIcon(holder, song)
                }
            }
            // HTTP songs never fall through to embedded or sidecar loading, even when the download
            // fails.
            return // Don't also try embedded art for HTTP songs
        }

        // Ya se intentó cargar sin resultado
        if (artCache.containsKey(cacheKey)) return

        // Embedded/disk art loading
        scope.launch {
            // Same embedded-then-sidecar JPEG lookup as preloadArt, using the row's context for
            // content URIs.
            val bmp = withContext(Dispatchers.IO) {
                var bitmap: Bitmap? = null
                val options = BitmapFactory.Options().apply {
                    inSampleSize = 2
                }
                val retriever = MediaMetadataRetriever()
                try {
                    if (song.path.startsWith("content://")) {
                        retriever.setDataSource(holder.itemView.context, android.net.Uri.parse(song.path))
                    } else {
                        retriever.setDataSource(song.path)
                    }
                    val embedded = retriever.embeddedPicture
                    if (embedded != null) {
                        bitmap = BitmapFactory.decodeByteArray(embedded, 0, embedded.size, options)
                    }
                } catch (_: Exception) {
                } finally {
                    try { retriever.release() } catch (_: Exception) {}
                }
                if (bitmap == null && !song.path.startsWith("content://")) {
                    try {
                        val basePath = song.path.substringBeforeLast(".")
                        val jpgFile = File("$basePath.jpg")
                        if (jpgFile.exists()) {
                            bitmap = BitmapFactory.decodeFile(jpgFile.absolutePath, options)
                        }
                    } catch (_: Exception) {}
                }
                bitmap
            }
            // Si la canción ya no está en la lista (lista reemplazada), no guardar en caché
            if (songs.none { it.path == cacheKey }) return@launch
            // Stored even when null, so later binds show the letter tile without loading again.
            artCache[cacheKey] = bmp
            if (holder.ivIcon.tag == cacheKey) {
                if (bmp != null) {
                    setCachedArt(holder, bmp, song)
                } else {
                    setLetterIcon(holder, song)
                }
            }
        }
    }

    /**
     * Integer division truncates: 185999 ms gives 185 s, shown as "3:05".
     */
    private fun formatDuration(ms: Long): String {
        val seconds = ms / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return "%d:%02d".format(minutes, remainingSeconds)
    }

    override fun getItemCount(): Int = songs.size

    /**
     * If the paths match in the same order, the list is swapped without a notify, so changed
     * titles or durations under unchanged paths appear only on the next bind. Otherwise, cache and
     * HTTP marks for removed paths are dropped, surviving art is kept, and all rows are redrawn.
     */
    fun updateSongs(newSongs: List<Song>) {
        val oldPaths = songs.map { it.path }
        val newPaths = newSongs.map { it.path }
        if (oldPaths == newPaths) {
            // Misma lista: preservar caché intacto
            songs = newSongs
            return
        }
        // Lista diferente: eliminar del caché solo canciones que ya no están
        val newPathSet = newPaths.toSet()
        // Collected into a list first so the map is not modified while its keys are being
        // iterated.
        val toRemove = artCache.keys.filter { it !in newPathSet }
        toRemove.forEach {
            artCache.remove(it)
            httpArtLoaded.remove(it)
        }
        songs = newSongs
        notifyDataSetChanged()
    }

    /**
     * Returns null both for a path never tried and for one tried without art.
     */
    fun getCachedArt(path: String): Bitmap? = artCache[path]

    /**
     * Looks up the row's views once when the row is inflated, so binding does no view searches.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvSongTitle)
        val tvArtist: TextView = view.findViewById(R.id.tvSongArtist)
        val tvDuration: TextView = view.findViewById(R.id.tvSongDuration)
        val ivIcon: ImageView = view.findViewById(R.id.ivSongIcon)
        val btnMore: ImageButton = view.findViewById(R.id.btnSongMore)
    }
}
