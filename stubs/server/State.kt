// Stand-in for the app's own REST server (in-memory, for runs and tests here): its state, the
// records it keeps and the figures (stats, ranks, achievements) it computes from them.
package com.evvara.terramedicum.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

fun now() = System.currentTimeMillis() / 1000

/** Wins needed to complete a level. */
const val LEVEL_WINS = 3

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }
fun jsonArray(items: Iterable<Any>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }

class User(val id: String, var token: String) {
    var email = ""
    var fullName = ""
    var country = ""
    var university = ""
    var speciality = ""
    var countryOfUniversity = ""
    var region = ""
    var city = ""
    var zipCode = ""
    var languages = JSONArray()
    var academic = JSONObject()
    val roles = mutableListOf("student")
    var professorRequest = ""
    var shareProfile = 1
    var pushId = ""
    var webLogin = false
    var picture: ByteArray? = null
    var level = 1
    var levelWins = 0
    var points = 0
    var mainAchievement = JSONObject()
    val achieved = LinkedHashMap<String, Long>()
    val contacts = LinkedHashSet<String>()
    val muted = HashSet<String>()
    /** "patient:p1", "competition:c2" */
    val favourites = HashSet<String>()
    /** subscribed channel id -> its notifications muted */
    val subscriptions = LinkedHashMap<String, Boolean>()

    val name get() = fullName.ifEmpty { "Anonymous" }
    val professor get() = "professor" in roles
}

/** One generated patient (a "competition"); every player of it meets the same patient. */
class Competition(
    val id: String, val creator: String, val diag: Diag, val findings: List<Term>, val told: List<Term>,
    val age: Int, val gender: String, val pregnant: Int, val channelId: String, val specialization: String
) {
    val time = now()
    var benchmark = 0.0
    val difficulty get() = (1 + findings.size / 2).coerceIn(1, 3)
    val score get() = 10 * difficulty
    val loseScore get() = 5 * difficulty
    val hidden get() = findings.filter { it !in told }
}

/** One user playing one competition. */
class Play(val id: String, val user: String, val comp: Competition, val opponent: String, val blind: String,
           val channelId: String, val spec: String) {
    /** code -> the answered FactorTerm JSON */
    val asked = LinkedHashMap<String, JSONObject>()
    var failed = 0
    /** Questions unlocked by hints over all tries of the play. */
    var hinted = 0
    var result: JSONObject? = null
    var rating = 0
    var status = ""
    var earned = 0
    var efficiency = 0
    var price = 0.0
    var finished = 0L
    val done get() = result != null
}

/** A case posted for second opinions. */
class Case(val id: String, val owner: String) {
    var personal = JSONObject()
    var text = ""
    var anamnesis = JSONArray()
    val images = ArrayList<String>()
    var share = 0
    var status = "private"
    var anonymous = 0
    var diagnoses = JSONArray()
    var locations = JSONObject()
    var time = now()
    val opinions = LinkedHashMap<String, Opinion>()
}

class Opinion(val author: String, val diagnoses: JSONArray, val text: String, val anamnesis: JSONArray,
              val images: JSONArray, val anonymous: Int) {
    val time = now()
}

class Note(val id: String, val user: String, val type: String, val title: String, val body: String, val extra: JSONObject) {
    val time = now()
    var seen = false
}

class Challenge(val from: String, val to: String, val competition: String) {
    val time = now()
}

class Achievement(val code: String, val title: String, val body: String, val total: Int, val metric: (User, String) -> Int)

class State(seed: Long) {
    val random = Random(seed)
    var dict = Dictionary.EMPTY
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, String>()
    /** e-mail (lower case) -> the code last sent to it */
    val codes = HashMap<String, String>()
    val comps = LinkedHashMap<String, Competition>()
    val plays = ArrayList<Play>()
    val current = HashMap<String, Play>()
    val cases = LinkedHashMap<String, Case>()
    val notes = ArrayList<Note>()
    val challenges = ArrayList<Challenge>()
    val images = HashMap<String, ByteArray>()
    val logs = ArrayList<String>()
    val reports = ArrayList<JSONObject>()
    /** Tests may set a diagnosis code (or ICD10) for the next generated patient. */
    var nextDiagnosis: String? = null
    /** 1 offers new installs the developer server switch (get_session_id's enable_switch_server). */
    var enableSwitchServer = 0
    /** Digits of the e-mailed codes; the app accepts a code of 4 or more characters. */
    var codeLength = 4
    /** Tests may set the newest app version: get_session_id tells an older app that an update is available. */
    var latestAppVersion = ""
    /** Tests may set the oldest app version still served: an older app gets error 10 on every request. */
    var minAppVersion = ""
    /** Tests may make the next request to a path answer an error code (a transient fault, a quiz deleted meanwhile). */
    val failNext = HashMap<String, Int>()

    /** "1.0" < "1.2" < "2.0"; a missing part counts as 0. */
    fun olderThan(version: String, than: String): Boolean {
        val a = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val b = than.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) if (a.getOrElse(i) { 0 } != b.getOrElse(i) { 0 }) return a.getOrElse(i) { 0 } < b.getOrElse(i) { 0 }
        return false
    }
    private var seq = 0

    fun newId(prefix: String) = prefix + (++seq)
    fun token() = (1..16).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
    fun newUser(id: String = newId("u"), token: String = token()) = User(id, token).also { users[id] = it }

    /** The caller: user_id and token (sent with every request once known), else the session's user. */
    fun user(r: Req): User {
        val id = r.str("user_id")
        val token = r.str("token").takeIf { it.isNotEmpty() && it != "0" }
        if (id.isNotEmpty() && id != "0") {
            // An id this server never issued (it was restarted) is taken over as it is.
            val u = users[id] ?: return newUser(id, token ?: token())
            if (token != null && token != u.token) throw ApiError(9999, "session expired: token does not match user $id")
            return u
        }
        return sessions[r.str("session_id")]?.let { users[it] } ?: throw ApiError(1002, "unknown user: call get_session_id first")
    }

    fun notify(to: String, type: String, title: String, body: String, extra: JSONObject = JSONObject()) {
        if (users.containsKey(to)) notes.add(Note(newId("n"), to, type, title, body, extra.put("type", type)))
    }

    fun finished(user: String, spec: String = "") =
        plays.filter { it.user == user && it.done && (spec.isEmpty() || spec == "All Specialties" || it.spec == spec) }
    /** A professor's channel offers the quizzes the professor created. */
    fun channelQuizzes(channel: String) = comps.values.filter { it.creator == channel }
    fun resultOf(user: String, comp: String) = plays.lastOrNull { it.user == user && it.comp.id == comp && it.done }
    fun points(plays: List<Play>) = plays.sumOf { if (it.status == "win") it.earned else -it.earned }.coerceAtLeast(0)

    /** 1 when a beat b, -1 when b beat a, 0 for a draw or while one has not finished. */
    fun beats(a: Play?, b: Play?): Int {
        if (a == null || b == null) return 0
        val aw = a.status == "win"
        val bw = b.status == "win"
        return when {
            aw && !bw -> 1
            bw && !aw -> -1
            aw && bw -> b.price.compareTo(a.price)
            else -> 0
        }
    }

    fun challengePoints(me: String, other: String): Pair<Int, Int> {
        var mine = 0
        var theirs = 0
        challenges.filter { setOf(it.from, it.to) == setOf(me, other) }.map { it.competition }.distinct().forEach {
            when (beats(resultOf(me, it), resultOf(other, it))) { 1 -> mine++; -1 -> theirs++ }
        }
        return mine to theirs
    }

    /** Users with a finished quiz, best first. */
    fun ranking(points: (User) -> Int = { it.points }, filter: (User) -> Boolean = { true }): List<Pair<User, Int>> =
        users.values.filter { finished(it.id).isNotEmpty() && filter(it) }.map { it to points(it) }
            .sortedWith(compareByDescending<Pair<User, Int>> { it.second }.thenBy { it.first.id })

    fun rankOf(u: User, list: List<Pair<User, Int>>): Pair<String, String> {
        val i = list.indexOfFirst { it.first.id == u.id }
        if (i < 0) return "0" to "0"
        return (i + 1).toString() to Math.ceil((i + 1) * 100.0 / list.size).toInt().toString()
    }

    fun opinionScore(u: User): Pair<Int, Int> {
        var right = 0
        var wrong = 0
        cases.values.filter { it.status == "closed" }.forEach { c ->
            val o = c.opinions[u.id] ?: return@forEach
            val finals = c.diagnoses.objects().map { it.optString("code") }.toSet()
            if (o.diagnoses.objects().any { it.optString("code") in finals }) right++ else wrong++
        }
        return right to wrong
    }

    /** The account fields the app reads everywhere (Models/AccountAddInfoItem.kt). */
    fun info(u: User): JSONObject {
        val done = finished(u.id)
        val wins = done.filter { it.status == "win" }
        val (right, wrong) = opinionScore(u)
        val bySpec = done.groupBy { it.spec }
        val ratings = jsonArray(bySpec.map { (spec, l) ->
            JSONObject().put("profession", spec).put("quiz_count", l.size.toString())
                .put("efficiency", l.map { it.efficiency }.average()).put("win_percent", l.count { it.status == "win" } * 100.0 / l.size)
        })
        val top = jsonArray(bySpec.filterKeys { it != "All Specialties" }.map { (spec, l) -> spec to points(l) }
            .sortedByDescending { it.second }.take(3)
            .map { JSONObject().put("spec", it.first).put("score", it.second.toString()).put("level", u.level) })
        val latest = jsonArray(u.achieved.keys.reversed().take(2).mapNotNull { c -> achievements.firstOrNull { it.code == c } }.map {
            JSONObject().put("code", it.code).put("img_code", "achievement_${it.code}").put("active_title", it.title).put("active_text", it.body) })
        return JSONObject().put("id", u.id).put("fullName", u.name).put("country", u.country).put("speciality", u.speciality)
            .put("university", u.university).put("country_of_university", u.countryOfUniversity)
            .put("level", u.level.toString()).put("points", u.points.toString())
            .put("efficiency", if (done.isEmpty()) 0.0 else done.map { it.efficiency }.average())
            .put("win_percent", if (done.isEmpty()) 0.0 else wins.size * 100.0 / done.size)
            .put("quiz_total_count", done.size).put("professions_ratings", ratings).put("top_specializations", top)
            .put("main_achievement", u.mainAchievement).put("latest_achievements", latest)
            .put("correct_opinions", right).put("wrong_opinions", wrong).put("is_professor", if (u.professor) 1 else 0)
    }

    /** The profile fields of get_session_id.user_data and restore_profile. */
    fun profile(u: User): JSONObject {
        val (rank, percentile) = rankOf(u, ranking())
        return info(u).put("fullName", u.fullName).put("token", u.token).put("level", u.level).put("rank", rank).put("percentile", percentile)
            .put("roles", jsonArray(u.roles)).put("is_professor_request", u.professorRequest).put("email", u.email)
            .put("region", u.region).put("city", u.city).put("zipCode", u.zipCode).put("languages", u.languages)
    }

    private fun wins(u: User, spec: String) = finished(u.id, spec).count { it.status == "win" }
    val achievements = listOf(
        Achievement("wins_1", "First diagnosis", "Win a quiz", 1, this::wins),
        Achievement("wins_5", "Diagnostician", "Win 5 quizzes", 5, this::wins),
        Achievement("wins_20", "Master diagnostician", "Win 20 quizzes", 20, this::wins),
        Achievement("eye_1", "Sharp eye", "Win a quiz with 90% efficiency or more", 1) { u, s -> finished(u.id, s).count { it.status == "win" && it.efficiency >= 90 } },
        Achievement("eye_5", "Eagle eye", "Win 5 quizzes with 90% efficiency or more", 5) { u, s -> finished(u.id, s).count { it.status == "win" && it.efficiency >= 90 } },
        Achievement("level_2", "Resident", "Reach level 2", 2) { u, _ -> u.level },
        Achievement("level_5", "Attending", "Reach level 5", 5) { u, _ -> u.level },
        Achievement("opinions_1", "Consultant", "Give a second opinion", 1) { u, _ -> cases.values.count { u.id in it.opinions } },
        Achievement("opinions_10", "Senior consultant", "Give 10 second opinions", 10) { u, _ -> cases.values.count { u.id in it.opinions } },
        Achievement("cases_1", "Case author", "Post a case", 1) { u, _ -> cases.values.count { it.owner == u.id } },
        Achievement("challenges_1", "Challenger", "Win a challenge", 1) { u, _ ->
            challenges.filter { it.from == u.id || it.to == u.id }.distinctBy { it.competition to (it.from + it.to) }
                .count { beats(resultOf(u.id, it.competition), resultOf(if (it.from == u.id) it.to else it.from, it.competition)) == 1 } }
    )

    /** Records newly reached achievements and tells the user about each. */
    fun checkAchievements(u: User) {
        achievements.filter { it.code !in u.achieved && it.metric(u, "") >= it.total }.forEach {
            u.achieved[it.code] = now()
            notify(u.id, "achievement", "New achievement: ${it.title}", it.body, JSONObject().put("id", it.code))
        }
    }
}
