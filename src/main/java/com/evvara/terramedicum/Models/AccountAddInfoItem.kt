/*
 * Parses a user's profile statistics JSON into read-only fields in a single constructor pass.
 * Every key is optional: a missing key leaves an empty default or a fallback such as "0" or
 * "anonymous". Per-profession ratings become AccountSpecialityAddInfoItem objects, while
 * specialization and achievement data stay as raw JSON. Speciality names are translated through
 * AppManager.instance, which must be set before construction.
 */
package com.evvara.terramedicum.Models

import android.content.Context
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

class AccountAddInfoItem {
    var level: String = ""
        private set
    var isProfessor: Boolean = false
    var score: String = ""
        private set
    var subscriptionInfo: SubscribeChannelItem? = null
        private set
    var efficiency: String = ""
        private set
    var successRate: String = ""
        private set
    var name: String = ""
        private set
    var country: String = ""
        private set
    var speciality: String = ""
        private set
    var university: String = ""
        private set
    var id: String = ""
        private set
    /**
     * Like mainAchievement and latestAchievements below, this keeps the raw JSON from the response
     * and stays empty when its key is missing.
     */
    var topSpecializations: JSONArray = JSONArray()
        private set
    var totalTakenQuizzes: Int = 0
        private set

    var mainAchievement: JSONObject = JSONObject()
        private set
    var latestAchievements: JSONArray = JSONArray()
        private set
    var professionsRatings: ArrayList<AccountSpecialityAddInfoItem> = ArrayList()
        private set

    var correct: Int = 0
        private set
    var wrong: Int = 0
        private set

    constructor(infoJson: JSONObject, currContext: Context) {
        professionsRatings = ArrayList()

        if (infoJson.has("professions_ratings")) {
            // getString returns the array's text, so an empty array "[]" (length 2) and a literal
            // "null" are both skipped before getJSONArray is tried.
            if (infoJson.getString("professions_ratings").length > 2 && infoJson.getString("professions_ratings") != "null") {
                val arrayRatings = infoJson.getJSONArray("professions_ratings")

                for (i in 0..arrayRatings.length() - 1) {
                    // Each element must be a JSON object, because any other element makes the cast
                    // throw and the whole constructor fail.
                    professionsRatings.add(AccountSpecialityAddInfoItem(arrayRatings.get(i) as JSONObject, currContext))
                }
            }
        }

        if (infoJson.has("level"))
            level = infoJson.getString("level")
        else
            level = "0"

        if (infoJson.has("top_specializations"))
            topSpecializations = infoJson.getJSONArray("top_specializations")

        if (infoJson.has("main_achievement"))
            mainAchievement = infoJson.getJSONObject("main_achievement")

        if (infoJson.has("latest_achievements"))
            latestAchievements = infoJson.getJSONArray("latest_achievements")

        if (infoJson.has("points")) {
            score = infoJson.getString("points")
        }
        if (infoJson.has("efficiency"))
            // The value is rounded to a whole number before it is stored as text, e.g. 72.5
            // becomes "73" and 72.4 becomes "72"; a non-numeric value makes getDouble throw.
            efficiency = infoJson.getDouble("efficiency").roundToInt().toString()
        else
            efficiency = "0"

        if (infoJson.has("quiz_total_count")) totalTakenQuizzes = infoJson.getInt("quiz_total_count")

        if (infoJson.has("win_percent"))
            successRate = infoJson.getDouble("win_percent").roundToInt().toString()
        else
            successRate = "0"

        if (infoJson.has("fullName"))
            name = infoJson.getString("fullName")
        else
            name = currContext.getString(R.string.anonymous)

        if (infoJson.has("country"))
            country = infoJson.getString("country")
        if (infoJson.has("speciality"))
            // The !! throws if AppManager.instance is null or if the translation returns null.
            speciality = AppManager.instance?.translateLocalLocale(infoJson.getString("speciality"))!!
        if (infoJson.has("university")) university = infoJson.getString("university")
        if (infoJson.has("id"))
            id = infoJson.getString("id")
        else
            id = "anonymous"

        if (infoJson.has("correct_opinions"))
            correct = infoJson.getInt("correct_opinions")

        if (infoJson.has("wrong_opinions"))
            wrong = infoJson.getInt("wrong_opinions")

        // The professor flag is read into isProfessor when present
        if (infoJson.has("is_professor"))
            // Only the value 1 counts as a professor; 0 or any other integer leaves it false.
            isProfessor = infoJson.getInt("is_professor") == 1
    }

    fun getIsProfessor(): Boolean {
        return isProfessor
    }

    /**
     * Sum of the two opinion counts, e.g. 7 correct and 3 wrong give 10; each count is 0 when its
     * key is missing.
     */
    fun getTotal(): Int {
        return wrong + correct
    }
}
