// Stand-in for Firebase Messaging's token (com.google.firebase.messaging.FirebaseMessaging): its servers
// can't be had here. The token comes from a local source: a random UUID made once per process, which a test may
// replace by setting FirebaseMessaging.localToken. It is handed out through a real, already completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = Tasks.forResult(localToken)

    companion object {
        private val instance = FirebaseMessaging()

        /** The token every getInstance().token task completes with. */
        @JvmStatic
        @Volatile
        var localToken: String = UUID.randomUUID().toString()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
