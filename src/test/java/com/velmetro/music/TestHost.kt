package com.velmetro.music

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.velmetro.music.service.MusicPlayerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the host's part for tests: creates MusicPlayerService and hands its binder to bindService. */
object TestHost {
    fun bindPlayerService(): MusicPlayerService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MusicPlayerService::class.java).create().get()
        // Later bindService calls for this intent get this binder without a real host.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, MusicPlayerService::class.java),
            ComponentName(app, MusicPlayerService::class.java),
            service.onBind(null)
        )
        return service
    }

    /** Runs the main looper until [done] holds, while background work (IO coroutines) finishes. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Wall-clock time, since the background threads run in real time, not on Robolectric's
        // clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs the main-thread tasks that background work posted back.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Gives background threads time to progress between passes.
            Thread.sleep(20)
        }
    }
}
