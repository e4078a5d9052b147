/*
 * Runs the app's startup screen: it asks the server for a session, saves the returned user profile
 * into preferences, loads or refreshes the local dictionary database, then routes to the next
 * screen. onCreate posts get_session_id, and onGetSession saves the session data. When the stored
 * dictionaryVersion is "0", onGetSession also feeds each line of a bundled asset to the database
 * helper. The helper reports back through onProgressChanged, checkLastUpdate and onDbUpdated,
 * which share threadCount, executedThreadCount and _progress to tell when loading is done.
 * onDbUpdated then either fetches get_dictionary_content, handled by onGetFactors, or calls
 * openActivity, which picks the destination.
 */
package com.evvara.terramedicum.Loading

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import com.google.firebase.analytics.FirebaseAnalytics
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Intro.IntroActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.TerraDBOpenHelper
import java.io.FileInputStream
import java.util.Scanner
import org.json.JSONException
import org.json.JSONObject

class LoadingActivity : BaseActivity(), TerraDBOpenHelper.DBActionListener {
    var progressBar: ProgressBar? = null
    lateinit var downloadingTxt: MuliRegularTextView
    /**
     * Set before the first post so that get_session_id is sent at most once per instance of this
     * activity.
     */
    var getSessioncaleld = false
    /**
     * The number of dictionary chunks expected: in onGetSession it is one per asset line, and
     * onGetFactors sets it to 1. It is also the divisor that spreads progress across chunks.
     */
    var threadCount = 0
    /**
     * Counts onDbUpdated calls; loading counts as finished once it reaches threadCount.
     */
    var executedThreadCount = 0

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        downloadingTxt = findViewById(R.id.loading_dr_lex_downloading)
        progressBar = findViewById(R.id.loadProgressBar)
        val params = JSONObject()
        params.put("login_mode", "Mobile")
        params.put("os", "Android")
        params.put("push_id", AppManager.fToken)
        params.put("token", AppManager.getPrefs().token)
        params.put("user_from_type", AppManager.getLinkUserFromType())
        params.put("user_from", AppManager.getLinkUserFrom())
        // A stored userId of "0" sends create as "1". The same "0" is the value onGetSession later
        // replaces with the server's id.
        if (AppManager.getPrefs().userId == "0") {
            params.put("create", "1")
        } else {
            params.put("create", "0")
        }
        // competition is sent only for a non-null, non-empty quiz; onGetSession clears currentQuiz
        // once the session arrives.
        if (AppManager.getPrefs().currentQuiz != null && "" != AppManager.getPrefs().currentQuiz) {
            params.put("competition", AppManager.getPrefs().currentQuiz)
        }
        if (!getSessioncaleld) {
            getSessioncaleld = true
            // The callback forces the response non-null before handing it to onGetSession.
            AppManager.getApiController().post("get_session_id", this, R.id.loading_activity_cont, params, JSONObject(), { response -> onGetSession(response!!) })
        }
    }


    /**
     * Each chunk's progress is divided by threadCount so that all chunks together fill the bar.
     * For example, with threadCount 4 a report of 20 adds 5.
     */
    override fun onProgressChanged(progress: Double) {
        // On the first report the sum starts from the bar's current value, which is 25 after
        // onGetSession, rather than from zero.
        if (_progress == -1.0) {
            _progress = progressBar!!.progress + progress / threadCount
        } else {
            _progress = _progress + progress / threadCount
        }
        // Truncating and comparing means the bar only ever moves forward, even when _progress
        // grows by fractions.
        if (_progress.toInt() > progressBar!!.progress) {
            progressBar?.progress = _progress.toInt()
        }
        Log.d("Done", "" + progress)
    }

    /**
     * Answers "close" when the chunk now finishing is the last one. For example, with threadCount
     * 3 and executedThreadCount 2, 2+1 >= 3 gives "close"; otherwise it answers an empty string.
     */
    override fun checkLastUpdate(): String {
        if (executedThreadCount + 1 >= threadCount) {
            return "close"
        } else {
            return ""
        }
    }

    /**
     * Each call marks one chunk done. On the call that reaches threadCount, it either downloads
     * newer dictionary content or opens the next screen, and it returns "close"; earlier calls
     * return an empty string.
     */
    @Throws(JSONException::class)
    override fun onDbUpdated(newDicVersion: String): String {

        var action = ""
        executedThreadCount++
        if (executedThreadCount >= threadCount) {
            // A download starts only when the reported version differs from the stored one and the
            // stored one is not "0". In every other case the app goes straight on.
            if (newDicVersion != AppManager.getPrefs().dictionaryVersion && AppManager.getPrefs().dictionaryVersion != "0") {
                val params = JSONObject()
                params.put("version", AppManager.getPrefs().dictionaryVersion)

                try {
                    downloadingTxt.visibility = View.VISIBLE
                } catch (e: Exception) {

                }

                // The bar is reset to 0 before onGetFactors, which also resets _progress so that
                // progress builds up again from the start.
                AppManager.getApiController().post("get_dictionary_content", this, R.id.loading_activity_cont, params) { response ->
                    progressBar?.progress = 0
                    onGetFactors(response!!)
                    downloadingTxt.visibility = View.GONE
                }
            } else {
                openActivity()
            }
            action = "close"
        }
        return action
    }


    fun onGetSession(response: JSONObject) {

        // A quarter of the bar marks a received session; dictionary loading fills the rest.
        progressBar!!.progress = 25

        AppManager.getPrefs().currentQuiz = ""

        val enableSwitchServer = AppManager.getPrefs().enableSwitchServer
        // The switch-server flag is decided only while the pref is still 0. It is first set to -1,
        // then raised to 1 if the server sends 1, so later launches keep that result.
        if (enableSwitchServer == 0) {
            AppManager.getPrefs().enableSwitchServer = -1
            // The length check comes before getInt because getInt on an empty string throws
            // JSONException.
            if (response.has("enable_switch_server") && response.getString("enable_switch_server").length > 0 && response.getInt("enable_switch_server") == 1) {
                AppManager.getPrefs().enableSwitchServer = 1
            }
        }

        val sessionId = response.getString("session_id")

        // With an empty session id, the code shows a REST error, logs an analytics event and posts
        // the last request and response text to add_log. It then returns without navigating.
        if (sessionId.length == 0) {
            AppManager.instance?.showRestError(this, R.id.loading_activity_cont)
            val bundleSessionError = Bundle()
            bundleSessionError.putString(FirebaseAnalytics.Param.ITEM_ID, AppManager.eFid)
            bundleSessionError.putString(FirebaseAnalytics.Param.ITEM_NAME, "php_error_session_id")
            bundleSessionError.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "server_error")
            AppManager.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleSessionError)

            val params1 = JSONObject()
            params1.put("text", "\n**********REQUEST INFO LOG************\nget_session_id\n************\n" + AppManager.requestStr + "\n************\n" + AppManager.responseStr)
            AppManager.getApiController().post("add_log", this, R.id.loading_activity_cont, params1) { _ ->

            }
            return
        } else {
            AppManager.sessionId = sessionId


            if (response.has("is_web_login")) {
                AppManager.webLogedIn = response.getInt("is_web_login")
            }


            if (response.has("is_update_availble")) {
                AppManager.newVersionAvailble = response.getInt("is_update_availble")
            }

            // getString throws JSONException when "version" is absent, and this read sits outside
            // the try block below.
            val version = response.getString("version")

            // With no user_data, the empty object makes every has() check below false.
            var userData = JSONObject()

            if (response.has("user_data")) {
                userData = response.getJSONObject("user_data")
            }


            if (userData.has("roles")) {
                val userRoles = userData.getJSONArray("roles")
                AppManager.userRoles = userRoles
            }
            if (userData.has("is_professor_request") && userData.getString("is_professor_request").length > 0) {
                AppManager.professorRequest = userData.getString("is_professor_request")
            }



            // A "0" id or token marks a value not yet stored, so it takes the server's value; a
            // non-"0" stored value is kept.
            if (AppManager.getPrefs().userId == "0") {
                AppManager.getPrefs().userId = userData.getString("id")
            }
            if (AppManager.getPrefs().token == "0") {
                AppManager.getPrefs().token = userData.getString("token")
            }

            // firstLevelComplete is only ever set to true here, never back to false.
            if (userData.has("level")) {
                AppManager.getPrefs().userLevel = userData.getInt("level")
                if (AppManager.getPrefs().userLevel!! > 1) {
                    AppManager.getPrefs().firstLevelComplete = true
                }
            }

            if (userData.has("rank")) {
                AppManager.getPrefs().profileRank = userData.getString("rank")
            }
            if (userData.has("percentile")) {
                AppManager.getPrefs().profilePercentile = userData.getString("percentile")
            }


            // A JSONException partway through silently skips the remaining fields, and fields
            // already written stay saved.
            try {
                if (userData.has("level")) {
                    AppManager.getPrefs().userLevel = userData.getInt("level")

                    if (AppManager.getPrefs().userLevel!! > 1) {
                        AppManager.getPrefs().firstLevelComplete = true
                    }
                }
                if (userData.has("rank")) {
                    AppManager.getPrefs().profileRank = userData.getString("rank")
                }
                if (userData.has("percentile")) {
                    AppManager.getPrefs().profilePercentile = userData.getString("percentile")
                }
                if (userData.has("fullName")) {
                    AppManager.getPrefs().profileFullName = userData.getString("fullName")
                }



                if (userData.has("main_achievement")) {
                    val main_achievement = userData.getJSONObject("main_achievement")
                    if (main_achievement.has("code")) {
                        AppManager.getPrefs().profileMainAchievementCode = main_achievement.getString("code")
                    }
                    if (main_achievement.has("img_code")) {
                        AppManager.getPrefs().profileMainAchievementImgCode = main_achievement.getString("img_code")
                    }
                }


                if (userData.has("country")) {
                    AppManager.getPrefs().profileCountry = userData.getString("country")
                }
                if (userData.has("university")) {
                    AppManager.getPrefs().profileUniversityOrMedicalSchool = userData.getString("university")
                }
                if (userData.has("speciality")) {
                    AppManager.getPrefs().profileSpeciality = userData.getString("speciality")
                }



                // Joins each element's text with ", ". For example,
                // [{"text":"English"},{"text":"Spanish"}] gives "English, Spanish". An empty array
                // leaves the stored value unchanged.
                if (userData.has("languages")) {
                    val languages = userData.getJSONArray("languages")
                    if (languages.length() > 0) {
                        var profileLanguages = ""
                        for (i in 0..languages.length() - 1) {
                            if (profileLanguages.length > 0) {
                                profileLanguages += ", "
                            }
                            profileLanguages += (languages.get(i) as JSONObject).getString("text")
                        }
                        AppManager.getPrefs().profileLanguages = profileLanguages
                    }
                }

                if (userData.has("country_of_university")) {
                    AppManager.getPrefs().profileCountryOfUnivesity = userData.getString("country_of_university")
                }

                if (userData.has("email")) {
                    AppManager.getPrefs().profileMail = userData.getString("email")

                    // The email counts as verified exactly when it is non-empty.
                    if (AppManager.getPrefs().profileMail!!.length > 0) {
                        AppManager.getPrefs().profileMailVerified = true
                    } else {
                        AppManager.getPrefs().profileMailVerified = false
                    }
                }

                if (userData.has("region")) {
                    AppManager.getPrefs().profileRegion = userData.getString("region")
                }
                if (userData.has("city")) {
                    AppManager.getPrefs().profileCity = userData.getString("city")
                }
                if (userData.has("zipCode")) {
                    AppManager.getPrefs().profileZipCode = userData.getString("zipCode")
                }
            } catch (e: JSONException) {
            }


            // Builds "versionCode versionName", such as "12 1.4.0". On a mismatch with
            // currAppVersion the dictionary is marked "0" so it is reloaded from the asset.
            // openActivity stores the new value only at the end, so an interrupted load runs again
            // on the next launch.
            var currVersion = ""
            try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                currVersion = pInfo.versionCode.toString() + " " + pInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            if (AppManager.getPrefs().currAppVersion != currVersion) {
                AppManager.getPrefs().dictionaryVersion = "0"
            }

            var executed = false
            if (AppManager.getPrefs().dictionaryVersion == "0") {
                var inputStream: FileInputStream? = null
                var scanner: Scanner? = null
                try {
                    // Each line of the bundled asset is one JSON chunk of the dictionary
                    inputStream = assets.openFd("db_info.imy").createInputStream()
                    scanner = Scanner(inputStream, "UTF-8")

                    val factors = ArrayList<String>()
                    while (scanner.hasNextLine()) {
                        // Every line is counted, including lines without "result", and onDbUpdated
                        // waits for that many calls.
                        threadCount++
                        val line = scanner.nextLine()
                        factors.add(line)
                    }
                    var isFirstRun = true
                    // The whole database is dropped before inserting. isFirstRun is true only for
                    // the first chunk that has a "result".
                    AppManager.getDbmanager().dropFull()
                    for (i in 0..factors.size - 1) {
                        val responseStr = factors.get(i)
                        val o = JSONObject(responseStr)
                        if (o.has("result")) {
                            AppManager.getDbmanager().addFactors(this, o.getJSONObject("result"), isFirstRun, version)
                            isFirstRun = false
                            executed = true
                        }
                    }

                    // Scanner keeps read errors to itself, so the last IOException is thrown here
                    // by hand.
                    if (scanner.ioException() != null) {
                        throw scanner.ioException()
                    }
                } finally {
                    inputStream?.close()
                    scanner?.close()
                }
            }

            // When no chunk was handed to the helper, onDbUpdated is called directly. For example,
            // with threadCount 0 the count becomes 1, which is >= 0, so the version check runs at
            // once.
            if (!executed) {
                onDbUpdated(version)
            }
        }
    }


    /**
     * The content is applied only when "req" matches the stored dictionaryVersion, the version
     * that was sent in the request; otherwise the app moves on without it.
     */
    fun onGetFactors(response: JSONObject) {
        var executed = false
        if (response.has("req") && response.getString("req") == AppManager.getPrefs().dictionaryVersion) {

            // The counters and the progress are reset so this single addFactors run is treated as
            // the whole job. The first onDbUpdated then finishes it.
            threadCount = 1
            executedThreadCount = 0
            _progress = -1.0

            // Passes false for the flag that onGetSession sets only for its first chunk.
            AppManager.getDbmanager().addFactors(this, response, false, response.getString("req"))
            executed = true
        }

        if (!executed) {
            openActivity()
        }
    }

    /**
     * Saving currVersion here marks loading as complete for this build, so onGetSession skips the
     * asset reload next time.
     */
    fun openActivity() {

        var currVersion = ""
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            currVersion = pInfo.versionCode.toString() + " " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        AppManager.getPrefs().currAppVersion = currVersion



        progressBar!!.progress = 100
        // When an update is available, only the new-version fragment is shown, and this activity
        // stays open without navigating.
        if (AppManager.newVersionAvailble == 1) {
            AppManager.instance?.showNewVersionFragment(this, R.id.loading_activity_cont)
        } else {
            if (AppManager.getPrefs().userRegistered!!) {

                // A challenge is pending only when both the opponent id and the competition are
                // longer than one character.
                if (AppManager.challengeOpponentId.length > 1 && AppManager.challengeCompetition.length > 1) {
                    // This assigns the activity's own intent property rather than a local
                    // variable.
                    intent = Intent(this, GeneratingPatientActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    intent = Intent(this, NavigationBarActivity::class.java)
                    // to_tab is added only when a first-open mode is set.
                    if (AppManager.navigationBarFirstOpenMode.length > 0) {
                        intent.putExtra("to_tab", AppManager.navigationBarFirstOpenMode)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                if (AppManager.challengeOpponentId.length > 1 && AppManager.challengeCompetition.length > 1) {
                    intent = Intent(this, GeneratingPatientActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    // An unregistered user who has accepted the terms goes to IntroActivity;
                    // otherwise the user goes to account creation unless a challenge is pending.
                    if (AppManager.getPrefs().termsConditions!!) {
                        intent = Intent(this, IntroActivity::class.java)
                    } else {
                        AppManager.getPrefs().termsConditions = false
                        if (AppManager.challengeOpponentId.length > 1 && AppManager.challengeCompetition.length > 1) {
                            intent = Intent(this, GeneratingPatientActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        } else {
                            intent = Intent(this, CreateNewAccountActivity::class.java)
                        }
                    }
                }
            }
            startActivity(intent)
            // finish removes the loading screen from the back stack. The transition is overridden
            // after startActivity so that the new screen slides up.
            finish()
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }
    }

    /**
     * -1.0 means no progress has been added yet; onProgressChanged checks for it to take the bar's
     * current value as the starting point.
     */
    var _progress = -1.0
}
