// The start: does the host's part only. It starts the stand-in server and points the app's settings
// at it, puts four songs on the device, binds MusicPlayerService and launches MainActivity under
// Robolectric, then writes pictures of the main screen and its view tree to target/start/.
package com.velmetro.music

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.velmetro.stub.StubCatalogue
import com.velmetro.stub.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Native graphics mode makes draw() paint real pixels, so the PNGs are true pictures, and the
 * qualifiers fix the screen at 411 by 891 dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        // The server must be started and the app aimed at it before MainActivity is built, so that
        // every request the screen makes goes to the local port.
        val server = StubServer().start()
        server.pointAppAtSelf()
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }
        val clip = javaClass.getResourceAsStream("/stub-audio/song.m4a")!!.readBytes()
        // Each of the first four catalogue titles gets a copy of the same clip, and the shadow
        // retriever is told each file lasts 62 × 1000 = 62000 ms, since Robolectric answers
        // metadata only from what is registered this way.
        for (song in StubCatalogue.songs.take(4)) {
            val file = File(music, "${song.title}.m4a").apply { writeBytes(clip) }
            ShadowMediaMetadataRetriever.addMetadata(
                file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "${StubCatalogue.DURATION_SECONDS * 1000}"
            )
        }
        TestHost.bindPlayerService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The local list is ready once its adapter holds exactly the four files written above.
        TestHost.waitUntil { activity.binding.rvLocalSongs.adapter!!.itemCount == 4 }

        val out = File("target/start").apply { mkdirs() }
        picture(activity.window.decorView, File(out, "main.png"))
        // Opening without animation leaves the drawer fully open for the second picture.
        activity.binding.drawerLayout.openDrawer(GravityCompat.START, false)
        TestHost.waitUntil { true }
        picture(activity.window.decorView, File(out, "main-drawer.png"))
        File(out, "main-views.txt").writeText(tree(activity.window.decorView, ""))
        println("Velmetro Music started; wrote ${out.absolutePath}/main.png, main-drawer.png and main-views.txt")
        server.stop()
    }

    private fun picture(root: View, file: File) {
        // Measuring and laying out again at the window's own size makes the bitmap match the decor
        // view exactly; a zero width or height would make createBitmap throw.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, root.width, root.height)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Each view becomes one line, indented two spaces per level, for example "TextView #title
     * "Songs"" or "ImageView (hidden)", with its children's lines following it.
     */
    private fun tree(view: View, indent: String): String {
        // getResourceEntryName throws for ids that do not come from resources, such as generated
        // ones, and those views then show no id.
        val id = if (view.id != View.NO_ID) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // Both INVISIBLE and GONE are marked as hidden.
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { tree(g.getChildAt(it), "$indent  ") } } ?: ""
        return "$indent${view.javaClass.simpleName}$id$text$shown\n$children"
    }
}
