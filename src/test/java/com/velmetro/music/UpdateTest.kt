/*
 * Each test runs the app against a fresh StubServer and a bound player service. At start,
 * MainActivity fetches app_config.json and compares the version there with its own 3.2. If the
 * offered version is newer, it shows an AlertDialog. Accepting the offer downloads the APK into
 * cacheDir/updates and starts the installer. Separately, the app's FCM token is posted to the
 * server.
 */
package com.velmetro.music

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmetro.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The update check and the FCM token against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer().start()
        server.pointAppAtSelf()
        TestHost.bindPlayerService()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun startAndAcceptUpdate(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The offer appears only after background work has finished, so the looper runs until a
        // dialog is showing.
        TestHost.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.contains("3.3"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return activity
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        server.setAppConfig("3.3")
        val activity = startAndAcceptUpdate()
        // peekNextStartedActivity leaves the intent queued, so the next line can take it and
        // inspect it.
        TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer is granted read access to the URI it is handed.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(activity.cacheDir, "updates/velmetro-3.3.apk").length() > 0)
        // The app's token reached the backend at start.
        TestHost.waitUntil { server.fcmTokens.isNotEmpty() }
        assertEquals("3.2", server.fcmTokens.values.single().version)
    }

    @Test
    fun failedDownloadSaysSoAndLeavesNoPartialFile() {
        server.setAppConfig("3.3")
        // Requests to the APK path now fail, so the app must report the error and leave no file
        // behind.
        server.failing += "/apk"
        val activity = startAndAcceptUpdate()
        TestHost.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Download failed:") == true }
        assertFalse(File(activity.cacheDir, "updates/velmetro-3.3.apk").exists())
    }

    @Test
    fun sameVersionOffersNothing() {
        // "3.2.0" equals the running 3.2 under numeric comparison, as the last test shows.
        server.setAppConfig("3.2.0")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.waitUntil { server.requestLog.any { it.contains("app_config.json") } }
        // Once the config request has been seen, one more looper pass lets its handling post a
        // dialog, if it were going to.
        TestHost.waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun versionsCompareByNumericParts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Parts compare as numbers and a missing part counts as zero: 10 beats 2, 3.2.1 beats 3.2,
        // and 3.2 equals 3.2.0.
        assertTrue(activity.isVersionNewer("3.10", "3.2"))
        assertTrue(activity.isVersionNewer("3.2.1", "3.2"))
        assertFalse(activity.isVersionNewer("3.2", "3.2.0"))
        assertFalse(activity.isVersionNewer("3.1.9", "3.2"))
    }
}
