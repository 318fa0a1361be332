/*
 * Settings are chosen the way a user does: clicking a row opens an AlertDialog list, and an item
 * click picks an entry by its position. The first test checks that a theme choice recreates the
 * activity, that all four choices are stored and read back after MusicDataManager.init, and that
 * the storage choice reaches YtDlpHelper.storageSubfolder. The second test checks that
 * MainActivity recreates itself on resume after the theme has changed.
 */
package com.velmetro.music

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmetro.music.data.AppTheme
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.utils.ThemeHelper
import com.velmetro.music.utils.YtDlpHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun chosenSettingsSurviveANewProcessAndReachTheDownloader() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val first = controller.get()
        fun choose(row: Int, which: Int) {
            controller.get().findViewById<View>(row).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            list.performItemClick(list, which, which.toLong())
            // Because the condition is already true, waitUntil idles the main looper exactly once,
            // so posted work such as the recreate runs before the next step.
            TestHost.waitUntil { true }
        }
        // The theme list follows AppTheme ordinal order, so LIGHT's ordinal picks the Light entry.
        choose(R.id.settingTheme, AppTheme.LIGHT.ordinal)
        assertNotSame(first, controller.get())
        assertEquals(
            controller.get().getColor(R.color.light_bg),
            ThemeHelper.resolveColor(controller.get(), R.attr.appBgColor)
        )
        choose(R.id.settingQuality, 0)
        choose(R.id.settingFormat, 0)
        // Storage index 2 is the entry shown as Music, which maps to an empty subfolder.
        choose(R.id.settingStorage, 2)
        assertEquals("", YtDlpHelper.storageSubfolder)

        // A new process reads the same settings and hands the folder on again.
        YtDlpHelper.storageSubfolder = "Velmetro"
        MusicDataManager.init(RuntimeEnvironment.getApplication())
        assertEquals("", YtDlpHelper.storageSubfolder)
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val shown = listOf(R.id.tvThemeValue, R.id.tvQualityValue, R.id.tvFormatValue, R.id.tvStorageValue)
            .map { again.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Light", "Low (128 kbps)", "MP3", "Music"), shown)
    }

    @Test
    fun mainScreenTakesANewThemeWhenItComesBack() {
        TestHost.bindPlayerService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val before = controller.get()
        // Pause and resume mimic leaving for Settings and coming back after the theme has changed.
        controller.pause()
        MusicDataManager.appTheme = AppTheme.MIDNIGHT
        controller.resume()
        TestHost.waitUntil { true }
        assertNotSame(before, controller.get())
        assertEquals(
            controller.get().getColor(R.color.midnight_bg),
            ThemeHelper.resolveColor(controller.get(), R.attr.appBgColor)
        )
    }
}
