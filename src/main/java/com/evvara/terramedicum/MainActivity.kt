/*
 * Entry activity that runs once at launch. It records the language preference, sets up analytics
 * and the locale map, and updates the launcher badge. It then waits for the messaging token before
 * it reads any dynamic link into AppManager fields. Each outcome ends by starting LoadingActivity
 * and finishing this activity: a failed token, a link result with or without data, or a failed
 * link lookup. User links record a challenge only when they carry both id and uid and the id is
 * not the current user's.
 */
package com.evvara.terramedicum

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.evvara.terramedicum.Loading.LoadingActivity
import java.util.Locale
import me.leolin.shortcutbadger.ShortcutBadger

class MainActivity : BaseActivity() {

    /**
     * Reads the secure inversion setting. If that setting is missing, it falls back to the system
     * high_contrast value, which defaults to 0. Only a value of 1 counts as enabled.
     */
    fun isInversionModeEnabled(): Boolean {
        val result = try {
            Settings.Secure.getInt(contentResolver, "accessibility_display_inversion_enabled")
        }
        catch (e: Settings.SettingNotFoundException) {
            Settings.System.getInt(contentResolver, "high_contrast", 0)
        }
        return result == 1
    }

    override fun attachBaseContext(newBase: Context?) {
        // Read before BaseActivity applies the app's language, which replaces the default locale.
        // The language "ru" switches the preference, with or without a region such as "ru-RU".
        if (Locale.getDefault().language=="ru") AppManager.prefs.selectedLanguages="_RU"
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isInversionModeEnabled()

        val mainContext = this
        // Keeps the analytics instance in AppManager for use elsewhere.
        FirebaseAnalytics.getInstance(this).also { AppManager.firebaseAnalytics = it }
        AppManager.instance?.initLocalMap(mainContext)
        // A positive stored count is shown on the launcher icon, and zero or less removes the
        // badge. The count is asserted non-null.
        if (AppManager.prefs.badgeCount!! > 0) ShortcutBadger.applyCount(this, AppManager.prefs.badgeCount!!) else ShortcutBadger.removeCount(this)
        intent.apply {
            // Only the presence of the extra matters, not its value.
            if (this.hasExtra("open_notification")) AppManager.navigationBarFirstOpenMode = "notification"
        }

        // All navigation happens inside this callback, so nothing runs after it in onCreate.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // Without a token, the dynamic link is never read and fToken stays unset.
                startActivity(Intent(this, LoadingActivity::class.java))
                finish()
                return@OnCompleteListener
            }
            AppManager.fToken = task.result!!
            // The listeners are registered with this activity, so they are scoped to its lifetime.
            Firebase.dynamicLinks.getDynamicLink(intent)
                .addOnSuccessListener(this@MainActivity) { pendingDynamicLinkData ->
                    if (pendingDynamicLinkData != null) {
                        // A link without user_from_type leaves linkType null.
                        val linkType = pendingDynamicLinkData.link?.getQueryParameter("user_from_type")
                        if (linkType == "user") {
                            val opponentId=pendingDynamicLinkData.link?.getQueryParameter("id")
                            val opponentCompetition=pendingDynamicLinkData.link?.getQueryParameter("uid")
                            // A link that carries the current user's own id records nothing, but
                            // the flow still continues to LoadingActivity.
                            if (opponentId != null && opponentCompetition != null && opponentId!=AppManager.prefs.userId) {
                                AppManager.challengeOpponentId = opponentId
                                AppManager.challengeCompetition = opponentCompetition
                                // In this branch user_from_type is already "user", so
                                // linkUserFromType is set to "user".
                                if (!pendingDynamicLinkData.link?.getQueryParameter("user_from_type").isNullOrEmpty()) {
                                    AppManager.linkUserFromType=pendingDynamicLinkData.link?.getQueryParameter("user_from_type")!!
                                }
                                if (!pendingDynamicLinkData.link?.getQueryParameter("user_from").isNullOrEmpty()) {
                                    AppManager.linkUserFrom=pendingDynamicLinkData.link?.getQueryParameter("user_from")!!
                                }
                            }
                        } else {
                            // Links of any other type, or with no type, still record where they
                            // came from when those parameters are present.
                            if (!pendingDynamicLinkData.link?.getQueryParameter("user_from_type").isNullOrEmpty()) {
                                AppManager.linkUserFromType=pendingDynamicLinkData.link?.getQueryParameter("user_from_type")!!
                            }
                            if (!pendingDynamicLinkData.link?.getQueryParameter("user_from").isNullOrEmpty()) {
                                AppManager.linkUserFrom=pendingDynamicLinkData.link?.getQueryParameter("user_from")!!
                            }
                        }
                    }
                    // This also runs when no link data was found.
                    val intent = Intent(this, LoadingActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                .addOnFailureListener(this@MainActivity) {
                    val intent = Intent(this, LoadingActivity::class.java)
                    startActivity(intent)
                    finish()
                }
        }
        )
    }
}
