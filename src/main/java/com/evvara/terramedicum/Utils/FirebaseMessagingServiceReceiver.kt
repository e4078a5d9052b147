/*
 * Handles incoming Firebase Cloud Messaging messages: the data payload updates the stored badge
 * count and the opponent and competition ids, and a notification payload is posted as a system
 * notification opening MainActivity with those ids as extras. The data step runs first because
 * showNotification reads the fields it sets. Afterwards the launcher badge follows
 * AppManager.prefs.badgeCount, and a registered navigation bar activity gets its in-app badges
 * refreshed on the UI thread.
 */
package com.evvara.terramedicum.Utils

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.view.View

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.MainActivity
import com.evvara.terramedicum.R

import me.leolin.shortcutbadger.ShortcutBadger

class FirebaseMessagingServiceReceiver : FirebaseMessagingService() {

    private val TAG = "MyFirebaseMsgService"
    private val CHANNEL_ID = "com.evvara.armed.helpers.channelId"
    /**
     * Last count read from a message's "badge" field; the count kept across messages lives in
     * AppManager.prefs.badgeCount.
     */
    var badgeCount: Int = 0
    var oponentId: String = ""
    var compotitionId: String = ""

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            remoteMessage.data?.let {

                // A "badge" field sets the count outright; without one the stored count goes up by
                // one, e.g. 3 becomes 4.
                if (remoteMessage.data.containsKey("badge")) {
                    badgeCount = remoteMessage.data["badge"]?.toInt()!!
                    AppManager.prefs.badgeCount = badgeCount

                } else {

                    AppManager.prefs.badgeCount = AppManager.prefs.badgeCount!! + 1
                }
                // For an id such as "abc___42", index 0 gives oponentId "abc" and index 1 gives
                // compotitionId "42".
                if (remoteMessage.data.containsKey("id")) {

                    // The id has the form "<opponentId>___<competitionId>"
                    val splitVal = remoteMessage.data["id"].toString().split("___")
                    compotitionId = splitVal[1]
                    oponentId = splitVal[0]
                } else {
                    compotitionId = ""
                    oponentId = ""
                }

            }

        } catch (e: Exception) {

        }


// Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // Runs only for messages carrying a notification payload; data-only messages update
            // counts and badges without posting anything.
            showNotification(
                remoteMessage.notification?.title,
                remoteMessage.notification?.body
            )
        }
        if (AppManager.currNavigationBarContext != null) {

            (AppManager.currNavigationBarContext as Activity).runOnUiThread(Runnable {

                // Handler() binds to the looper of the thread it is created on, which here is the
                // main thread, so the refresh also runs there, 100 ms later.
                Handler().postDelayed({
                    try {
                        AppManager.getInstance()?.setBadgeOnNavigationBar(
                            (AppManager.currNavigationBarContext as Activity).findViewById(
                                R.id.navigation_bar_activity
                            )
                        )

                        if (AppManager.prefs.badgeCount!! > 0 && AppManager.profileNotificationBadgeTextView != null) {
                            AppManager.profileNotificationBadgeTextView?.text =
                                AppManager.prefs.badgeCount.toString()
                            AppManager.profileNotificationBadgeTextView?.visibility =
                                View.VISIBLE
                        }


                    } catch (e: Exception) {
                    }

                }, 100)

            })
        }

    }

    /**
     * Creates the "all_notifications" channel that showNotification posts to; on API 26+
     * notifications need a registered channel, and re-creating an existing one leaves it
     * unchanged, so this runs before every notification.
     */
    fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "General Notifications"
            val descriptionText = "This is default channel used for all other notifications"
            val CHANNEL_ID = "all_notifications"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(title: String?, message: String?) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("challengeOpponentId", oponentId)
        intent.putExtra("challengeCompetition", compotitionId)
        intent.putExtra("open_notification", "1")
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification's extras replace
        // those of the pending intent already issued; FLAG_ONE_SHOT lets it be sent once.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        createNotificationChannel()
        val notificationBuilder = NotificationCompat.Builder(this, "all_notifications")
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        notificationBuilder.setContentIntent(pendingIntent).setAutoCancel(true)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 123 means each new notification replaces the one shown before instead of
        // stacking.
        notificationManager.notify(123, notificationBuilder.build())

        // Syncs the launcher icon badge with the stored count, removing it when the count is zero
        // or negative.
        if (AppManager.prefs.badgeCount!! > 0) {
            ShortcutBadger.applyCount(this, AppManager.prefs.badgeCount!!)
        } else {
            ShortcutBadger.removeCount(this)
        }

    }

}
