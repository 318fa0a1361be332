// Stand-in for Firebase Cloud Messaging (firebase-messaging is not served): hands out a token it
// makes itself, through the same play-services Task as the real getToken().
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * A new token for each process, whereas Firebase keeps one across restarts.
     */
    private val madeToken = UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = TaskCompletionSource<String>().apply { setResult(madeToken) }.task

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
