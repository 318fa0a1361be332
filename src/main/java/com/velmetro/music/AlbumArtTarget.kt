package com.velmetro.music

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

// ───────────────────── Custom Glide Target for Dynamic BG ─────────────────────

/** Glide custom target that passes the loaded bitmap to the dynamic background. */
class AlbumArtTarget(private val activity: PlayerActivity) : CustomTarget<Bitmap>() {

    /**
     * The first bitmap Glide delivers drives the dynamic background; transitions are ignored.
     */
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        activity.updateDynamicBackground(resource)
    }

    /**
     * Clearing the load keeps the current background colour instead of resetting it.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        // leave colour unchanged
    }
}
