package com.velmetro.music

import android.app.Application
import com.velmetro.music.data.MusicDataManager

/** Opens the stored data before any screen reads it. */
class VelmetroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before any screen reads MusicDataManager, whose prefs is lateinit.
        MusicDataManager.init(this)
    }
}
