// Stand-in for Firebase Messaging's RemoteMessage (com.google.firebase.messaging.RemoteMessage): a push
// message's data map and its optional notification (title, body). Tests build one directly, or let
// FirebaseMessagingService build it from a start intent.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
