package com.evvara.terramedicum

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountStep1Activity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountStep2Activity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.TermsConditions.TermsConditionsActivity
import com.evvara.terramedicum.stubs.server.State
import com.evvara.terramedicum.stubs.server.TerraServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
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

        /** A request from another device, as the app sends it; gives its result (or the whole answer on an error). */
        fun api(path: String, vararg params: Pair<String, String>): JSONObject {
            val c = URL("$url/srs/en/cpgquiz/$path").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { out -> out.write(params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
            val answer = JSONObject(c.inputStream.use { String(it.readBytes()) })
            return answer.optJSONObject("result") ?: answer
        }

        /** Reads or changes the stand-in's state under its lock, as the server does. */
        fun <T> locked(use: State.() -> T): T = synchronized(server.state) { server.state.use() }
    }

    val activities = ArrayList<Activity>()
    private val fragmentsSeen = HashSet<String>()
    val current: Activity get() = activities.last()

    init {
        AppManager.prefs.testingUrl = url
        freshProcess()
    }

    /** A new run is a new process: AppManager's shared state starts as declared, not as the last test left it. */
    private fun freshProcess() = AppManager.apply {
        gamingTimer?.cancel()
        gamingTimer = null
        gamingProgeressbar = null
        gamingProgeressbarRed = null
        gamingTimerText = null
        currSelectedSubscribeChannel = null
        currSelectedChannelId = ""
        currSelectedChannelType = ""
        currSelectedChannelTitle = ""
        challengeOpponentId = ""
        challengeCompetition = ""
        linkUserFromType = ""
        linkUserFrom = ""
        navigationBarFirstOpenMode = ""
        tmpBlindOpponent = ""
        tmpCurrentQuizSpecialization = ""
        earnedScore = ""
        sessionId = ""
        professorRequest = ""
        isWebLogedIn = 0
        newVersionAvailble = 0
        frmPaused = false
        isShowenLoadingInfo = false
        userRoles = org.json.JSONArray()
        cameraPhotos = ArrayList()
        casePhotoLocations = ArrayList()
        currPatientAnamnesisAnswers = ArrayList()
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

    /**
     * Lets the app run by itself until nothing new happens for the given quiet time, or until done()
     * holds (for instance `settle { current is NavigationBarActivity }`).
     */
    fun settle(quietMillis: Long = 1500, limitMillis: Long = 20000, done: () -> Boolean = { false }): AppRun {
        val end = System.currentTimeMillis() + limitMillis
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis && !done()) {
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

    /**
     * Idles until the condition holds, for answers that come back from the server. The condition is
     * read under the lock that the server stand-in holds while it changes its state, so it must send
     * no request of its own.
     */
    fun until(limitMillis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + limitMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (locked { condition() }) return true
            Thread.sleep(10)
        }
        return locked { condition() }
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

    /** The last fragment of this type the top activity holds, if any. */
    inline fun <reified T : Fragment> fragment(): T? =
        (current as? FragmentActivity)?.supportFragmentManager?.fragments?.lastOrNull { it is T } as T?

    fun click(id: Int): AppRun {
        view<View>(id).performClick()
        return this
    }

    /** Presses back; the activities it finishes are dropped, so `current` is the one under them. */
    fun back(): AppRun {
        current.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        activities.removeAll { it.isFinishing }
        return this
    }

    /**
     * Types into a text field as a user does: it takes the focus (Robolectric's Activity.getCurrentFocus
     * reports only what a run sets), then gets the text.
     */
    fun type(id: Int, text: String): AppRun {
        val field = view<TextView>(id)
        if (field.requestFocus()) shadowOf(current).setCurrentFocus(field)
        field.text = text
        return this
    }

    /** Picks a row of the open JsonListFragment: types the text into its search, taps the row showing it. */
    fun pick(text: String): AppRun {
        check(until { current.findViewById<View>(R.id.search_view_bar) != null }) { "no list open" }
        view<SearchView>(R.id.search_view_bar).setQuery(text, false)
        val list = view<ListView>(R.id.selected_json_list_view)
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.curritemtitle).text == text } }
        check(until { row() != null }) { "no row '$text' in the list" }
        row()!!.findViewById<View>(R.id.jsonitem_root).performClick()
        return this
    }

    /**
     * A new user registered through the app's own screens: the intro, the terms, account creation with
     * the name and the e-mail confirmed by the code the server mailed, the profile (Canada, University of
     * Toronto, Cardiology, English, Toronto), until NavigationBarActivity.
     */
    fun register(name: String = "Ann Lee", email: String = "ann${System.nanoTime()}@mail.example"): AppRun {
        launch().click(R.id.next_page_btn).click(R.id.next_page_btn).click(R.id.lets_begin_button)
        settle { current is TermsConditionsActivity }.click(R.id.agree_btn)
        settle { current is CreateNewAccountActivity }.click(R.id.account_create_new_aone)
        settle { current is CreateNewAccountStep1Activity }
        type(R.id.profile_edit_full_name_body, name).type(R.id.profile_edit_email_body, email).click(R.id.profile_edit_verify_email_btn)
        check(until { server.lastCode(email) != null && view<View>(R.id.verify_email_full_body).isShown }) { "no code sent" }
        type(R.id.verify_input_number_view, server.lastCode(email)!!)
        settle { current is CreateNewAccountStep2Activity }
        click(R.id.profile_setup_country_body).pick("Canada").click(R.id.profile_setup_university_body).pick("University of Toronto")
        click(R.id.profile_setup_speciality_body).pick("Cardiology")
        click(R.id.profile_edit_language_body).pick("English").click(R.id.json_item_list_done)
        type(R.id.profile_edit_city_body, "Toronto").click(R.id.profile_setup_final_continue_btn)
        settle { current is NavigationBarActivity }
        check(current is NavigationBarActivity) { "registration ended on ${current.javaClass.simpleName}" }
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
