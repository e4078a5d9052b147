// Stand-in for Firebase Messaging's FirebaseMessagingService: a plain android.app.Service. No push server
// here, so a message arrives as a start intent (Robolectric.buildService(cls, intent).create().startCommand(0, 1)):
// its extras "title" and "body" make the notification, every other extra becomes a data entry (as a string).
// A test may also call onMessageReceived(RemoteMessage(...)) on the service directly.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val data = mutableMapOf<String, String>()
            for (key in extras.keySet()) {
                if (key != TITLE && key != BODY) data[key] = @Suppress("DEPRECATION") extras.get(key).toString()
            }
            val notification = if (extras.containsKey(TITLE) || extras.containsKey(BODY)) {
                RemoteMessage.Notification(extras.getString(TITLE), extras.getString(BODY))
            } else null
            onMessageReceived(RemoteMessage(data, notification))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val TITLE = "title"
        const val BODY = "body"
    }
}
