/*
 * Builds one patient case for a diagnostic quiz from a JSON object and turns its raw fields into
 * display strings, while keeping cost, efficiency and multiple-choice state that can change later.
 * The secondary constructor copies each key only when it is present, so a missing key leaves the
 * default declared on its field. Complaint entries sit in a JSONArray whose last element is read
 * as the final diagnosis, and the text getters join the earlier entries. setFactorsMCQList posts
 * the current anamnesis answers held on AppManager and fills factorsMCQList inside the response
 * callback, so that list stays empty until the callback runs.
 */
package com.evvara.terramedicum.Models

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Constants
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Quiz() {

    /**
     * After construction this holds a localized display label built from string resources, not the
     * raw JSON value.
     */
    var gender: String = "male"
        private set
    /**
     * Raw gender from the JSON; getQuizImage compares it with "female", so any other value,
     * including this default, selects the male pictures.
     */
    private var genderLabel: String = "male"
    /**
     * Each element is expected to be an object with a "text" key, and the last element is treated
     * as the final diagnosis.
     */
    private var complains: JSONArray = JSONArray()
    var competition: String = ""
        private set
    private var finalDiagnosis: String = ""
    private var hintNotAvaulable: String = ""
    var quizInternalInfo: String = ""
        private set
    private var questions : MutableList<JSONObject> = mutableListOf()
    var time: String = ""
        private set
    var score : String = ""
        private set
    var loseScore : String = ""
        private set
    var level: String = ""
        private set
    var difficultyLevel: String = ""
        private set
    /**
     * Both costs are stored as text from AppManager's rounding and read "0" until a setter runs.
     */
    var benchmarkCost: String = "0"
        private set
    var currentCost: String = "0"
        private set
    var efficiency : String = "100"
        private set
    var diagnoseMCQList = arrayListOf<String>()
        private set
    var factorsMCQList = arrayListOf<String>()
        private set
    var images = arrayListOf<Poster>()
        private set

    /**
     * Set only by the secondary constructor; setFactorsMCQList casts it to Activity, so it must be
     * an Activity when that method is called.
     */
    private var context : Context? = null
    private var age : Int = 0
    var isMCQAvailble = false
    private var pregnant : Int = 0
    private var diagnoseCount : Int = 0

    constructor(context: Context, patient: JSONObject) : this() {

        this.context = context

        if(patient.has("age")) {
            this.age = patient.getInt("age")
        }
        if(patient.has("quiz_internal_info")) {
            this.quizInternalInfo = patient.getString("quiz_internal_info")
        }
        if(patient.has("gender")) {
            this.gender = patient.getString("gender")
            this.genderLabel = patient.getString("gender")
            // Only the exact value "male" gives the male label; every other value gives the female
            // label, each with the same prefix.
            when (gender) {
                "male" -> { this.gender = context.getString(R.string.gender_prefix) + context.getString(R.string.male) }
                else -> { this.gender = context.getString(R.string.gender_prefix) + context.getString(R.string.female) }
            }
        }
        if(patient.has("level")) {
            this.level = patient.getString("level")
        }
        if(patient.has("difficulty_level")) {
            this.difficultyLevel = patient.getString("difficulty_level")
        }
        if(patient.has("lose_score")) {
            this.loseScore = patient.getString("lose_score")
        }

        if (patient.has("mcq_available")) {
            // Only the integer 1 turns MCQ on; any other value leaves it false.
            if (patient.getInt("mcq_available") == 1) {
                this.isMCQAvailble = true
            }
        }

        if(patient.has("mcq_diagnose_list")) {
            val diagnoseMCQList = patient.getJSONArray("mcq_diagnose_list")
            // For an empty array the range 0..-1 is empty, so nothing is added; a non-string
            // element makes the cast throw ClassCastException.
            for (i in 0..(diagnoseMCQList.length()-1)) {
                val listDiag = diagnoseMCQList.get(i) as String
                this.diagnoseMCQList.add(listDiag)
            }
        }

        if(patient.has("score")) {
            this.score = patient.getString("score")
        }
        if(patient.has("pregnant")) {
            this.pregnant = patient.getInt("pregnant")
        }
        if(patient.has("hint_not_available")) {
            this.hintNotAvaulable = patient.getString("hint_not_available")
        }
        if(patient.has("benchmark_cost")) {
            // Goes through the setter so the value is rounded the same way as the later current
            // cost.
            this.setBenchmarkCost(patient.getDouble("benchmark_cost"))
        }
        if (patient.has("images")) {

            val jsonImages = patient.getJSONArray("images")

            for (i in 0..jsonImages.length()-1) {

                val image = jsonImages.getString(i)

                // Each file name is prefixed with Constants.IMAGE_URL and wrapped with an empty
                // second argument.
                this.images.add(
                    Poster(
                        Constants.IMAGE_URL + image,
                        ""
                    )
                )
            }

        }
        if (patient.has("complains")) {
            // A value that is not an array is ignored, and complains stays empty.
            if (patient.get("complains") is JSONArray ) {
                this.complains = patient.getJSONArray("complains")
            }
        }
        if(patient.has("competition")) {
            this.competition = patient.getString("competition")
        }
        if(patient.has("diagnose_count")) {
            this.diagnoseCount = patient.getInt("diagnose_count")
        }
        if(patient.has("time")) {
            // The value is in seconds and is multiplied by 1000 below because Calendar takes
            // milliseconds.
            val unixSeconds = patient.getLong("time")

            val c = Calendar.getInstance()
            c.timeInMillis = unixSeconds*1000L
            val df: DateFormat = SimpleDateFormat("d MMM, hh:mmaa")
            // Lower-case the date, then capitalize the month name
            var date = df.format(c.time).toString().lowercase(Locale.getDefault()).split(" ").toMutableList()
            // Splitting on spaces gives day, month and time, so index 1 is the month; for example
            // "5 Mar, 03:15PM" becomes "5 mar, 03:15pm" and then "5 Mar, 03:15pm".
            date[1] = date[1].capitalize()
            // Removes every dot left in the formatted text, such as one that ends a month
            // abbreviation.
            this@Quiz.time = date.joinToString(" ").replace(".", "")
        }
    }

    fun setComplains(currCompl: JSONArray) {
        this.complains = currCompl
    }

    fun getFinalDiagnosis() : String {
        // On an empty array the index is -1 and getJSONObject throws JSONException.
        return complains.getJSONObject(complains.length()-1).getString("text")
    }

    fun getComplains(showFinaldiagnose: Boolean = false) : String {
        var complainsText = ""
        // A true flag leaves out the last entry; with three entries, true joins entries 0 and 1,
        // false joins all three, and with only one entry true yields an empty string.
        var endIndex = complains.length()-1
        if (showFinaldiagnose)
            endIndex = complains.length()-2
        if (endIndex>=0) {
            for (i in 0..endIndex) {
                val complain = complains.getJSONObject(i)

                // The separator goes only between entries, so the text never starts with breaks.
                if (complainsText != "")
                    complainsText += "<br><br>"
                complainsText += complain.getString("text")
            }
        }

        return complainsText
    }

    /**
     * Joins every entry, including the last, with plain newlines and then turns each "___ENTER___"
     * marker into a newline.
     */
    fun getComplainsStr() : String {
        var complainsText = ""
        val endIndex = complains.length()-1
        if (endIndex>=0) {
            for (i in 0..endIndex) {
                val complain = complains.getJSONObject(i)

                if (complainsText != "")
                    complainsText += "\n"
                complainsText += complain.getString("text")
            }
        }

        return complainsText.replace("___ENTER___", "\n")
    }

    fun getDiagnosesCount() : Int {
        return this.diagnoseCount
    }

    fun getHintNotAvailable() : String {
        return this.hintNotAvaulable
    }

    fun getTitleText(currContext: Context) : String {

        // Uses the localized gender label, capitalized, followed by the age placed between two
        // resource strings.
        var title = this.gender.capitalize() + "," + currContext.getString(R.string.years_old_ru) + this.age + currContext.getString(R.string.years_old)

        // Pregnancy weeks are added only when the count is above zero.
        if (this.pregnant > 0)
            title += ", " + this.pregnant + " " + currContext.getString(R.string.weeks_pregnant)

        return title
    }

    /**
     * The five age bands cover every integer age, so the initial value is always replaced; ages up
     * to 9 and ages 46 to 64 use the same pictures at both sizes.
     */
    fun getQuizImage(small: Boolean): Int {

        var imageSource: Int = R.drawable.female_46_64
        if (small) {

            if (this.age <= 9) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.female_4_9
                    else -> R.drawable.male_4_9
                }
            }
            else if (this.age in 10..20) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.girl_small
                    else -> R.drawable.boy_small
                }
            }
            else if (this.age in 21..45) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.mom_small
                    else -> R.drawable.man_small
                }
            }
            else if (this.age in 46..64) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.female_46_64
                    else -> R.drawable.male_46_64
                }
            }
            else if (this.age > 64) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.grandma_small
                    else -> R.drawable.grandpa_small
                }
            }

        }
        else {

            if (this.age <= 9) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.female_4_9
                    else -> R.drawable.male_4_9
                }
            }
            else if (this.age in 10..20) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.girl
                    else -> R.drawable.boy
                }
            }
            else if (this.age in 21..45) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.mom
                    else -> R.drawable.man
                }
            }
            else if (this.age in 46..64) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.female_46_64
                    else -> R.drawable.male_46_64
                }
            }
            else if (this.age > 64) {
                imageSource = when (this.genderLabel) {
                    "female" -> R.drawable.grandma
                    else -> R.drawable.grandpa
                }
            }

        }
        return imageSource

    }

    /**
     * If AppManager.instance is null the safe call gives null, and the stored text becomes "null".
     */
    fun setBenchmarkCost(tmp: Double) {
        this.benchmarkCost = AppManager.instance?.roundOffDecimal(tmp).toString()
    }

    fun setCurrentCost(tmp: Double) {
         this.currentCost = AppManager.instance?.roundOffDecimal(tmp).toString()
    }

    fun  setEfficiency(tmp : Double) {
        // Truncates toward zero, so 87.9 becomes "87".
        this.efficiency = tmp.toInt().toString()
    }

    fun getIsMCQAvailble() : Boolean {
        return this.isMCQAvailble
    }

    fun setIsMCQAvailble(tmp : Boolean) {
        this.isMCQAvailble = tmp
    }

    fun setFactorsMCQList(currContext : Context) {
        if (this.isMCQAvailble) {
            // Reads the competition from AppManager.quiz rather than from this instance.
            val params = JSONObject()
            params.put("competition_id", AppManager.quiz.competition)

            val anamnesisFactors = mutableListOf<Any>()
            for (i in 0..(AppManager.currPatientAnamnesisAnswers.size-1)) {
                // Every answer must be a FactorTerm, or the cast throws.
                val factor = AppManager.currPatientAnamnesisAnswers[i] as FactorTerm
                anamnesisFactors.add(factor.getJSONFactor())
            }
            // The factors are sent as the string form of the list, not as a nested JSON array.
            params.put("questions", anamnesisFactors.toString())

            // The opponent is sent only when its id is not empty.
            if (AppManager.challengeOpponentId.length > 0) {
                params.put("opponent_id", AppManager.challengeOpponentId)
            }

            val extras = JSONObject()

            // The old list is replaced before the request, and the callback appends to the new
            // one.
            this@Quiz.factorsMCQList = arrayListOf<String>()
            AppManager.apiController.post(
                "get_competition_mcq_list",
                currContext,
                (context as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0).id,
                params,
                extras
            ) { obj: JSONObject? ->

                if (obj!!.has("list")) {
                    // This checks the string form of "list"; an empty array reads as "[]", which
                    // has length 2, so it passes, adds nothing, and the check below then turns MCQ
                    // off.
                    if (obj.getString("list").length > 1) {
                        val resultList = obj.getJSONArray("list")
                        for (i in 0..(resultList.length()-1)) {
                            this@Quiz.factorsMCQList.add(resultList.get(i) as String)
                        }
                        if (this@Quiz.factorsMCQList.size == 0) {
                            this@Quiz.isMCQAvailble = false
                        }
                    }
                }

            }

        }
    }

    /**
     * JvmName keeps this property getter from clashing on the JVM with the explicit
     * getDiagnosesCount method; the same applies to the hint and to the level and score accessors.
     */
    val diagnosesCount: Int
        @JvmName("diagnosesCountProperty") get() = getDiagnosesCount()

    val hintNotAvailable: String
        @JvmName("hintNotAvailableProperty") get() = getHintNotAvailable()

    @JvmName("getLevelAccessor")
    fun getLevel() = level

    @JvmName("getScoreAccessor")
    fun getScore() = score
}
