package com.evvara.terramedicum

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.evvara.terramedicum.stubs.server.TerraServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Runs the app the way its host does: the server stand-in on 127.0.0.1, the app's own testing_url
 * setting pointed at it, MainActivity started as the launcher starts it, and each activity the app
 * starts brought up in turn.
 */
class AppRun(private val log: (String) -> Unit = {}) {
    companion object {
        // One server for the whole run: Constants reads testing_url once per class loader.
        val server = TerraServer()
        val url: String by lazy { server.start() }
    }

    val activities = ArrayList<Activity>()
    private val fragmentsSeen = HashSet<String>()
    val current: Activity get() = activities.last()

    init {
        AppManager.prefs.testingUrl = url
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): AppRun {
        start(Intent(intent).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        return settle()
    }

    /**
     * A returning user: the first start creates the account on the server (as LoadingActivity does),
     * the account is marked registered as account creation leaves it, and the app starts again.
     */
    fun signedIn(): AppRun {
        launch()
        AppManager.prefs.userRegistered = true
        return launch()
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        activities.add(activity)
        log("activity: ${type.simpleName}")
        return activity
    }

    /** Lets the app run by itself until nothing new happens for the given quiet time. */
    fun settle(quietMillis: Long = 1500, limitMillis: Long = 20000): AppRun {
        val end = System.currentTimeMillis() + limitMillis
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next != null && next.component != null) {
                start(next)
                quietSince = System.currentTimeMillis()
            }
            if (reportFragments()) quietSince = System.currentTimeMillis()
            Thread.sleep(10)
        }
        return this
    }

    /** Idles until the condition holds, for answers that come back from the server. */
    fun until(limitMillis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + limitMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    private fun reportFragments(): Boolean {
        val activity = activities.lastOrNull() as? FragmentActivity ?: return false
        var found = false
        for (fragment in activity.supportFragmentManager.fragments) {
            val name = fragment.javaClass.simpleName
            if (fragmentsSeen.add(name)) {
                log("fragment: $name")
                found = true
            }
        }
        return found
    }

    fun <T : View> view(id: Int): T = current.findViewById<T>(id)

    fun click(id: Int): AppRun {
        view<View>(id).performClick()
        return this
    }

    fun savePng(file: File) {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
