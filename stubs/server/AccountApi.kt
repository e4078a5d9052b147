// Stand-in for the app's own REST server (in-memory, for runs and tests here): sessions, the
// dictionary version, accounts and e-mailed codes, profiles, leaderboards, achievements,
// contacts, notifications, channels and favourites.
package com.evvara.terramedicum.stubs.server

import org.json.JSONArray
import org.json.JSONObject

class AccountApi(private val s: State, private val server: TerraServer) {
    val routes: Map<String, (Req) -> Any> = mapOf(
        "get_session_id" to ::session, "get_dictionary_content" to ::dictionary, "add_log" to ::addLog,
        "send_code_to_email" to ::sendCode, "verify_email" to ::verifyEmail, "restore_profile" to ::restore,
        "update_user_data" to ::updateUser, "upload_profile_picture" to ::uploadPicture, "login_web" to ::loginWeb,
        "get_leaderboard" to ::leaderboard, "get_team_leaderboard" to ::teamLeaderboard,
        "get_achievements_list" to ::achievements, "set_main_achievement" to ::setMainAchievement,
        "get_contacts" to ::contacts, "remove_contact" to ::removeContact, "mute_contact" to ::muteContact,
        "load_notifications" to ::notifications, "notification_seen" to { r -> markNotes(r) { it.id == r.str("notification") } },
        "notifications_all_seen" to { r -> markNotes(r) { true } }, "remove_notification" to ::removeNotification,
        "search_users" to ::searchChannels, "get_private_channels" to ::privateChannels,
        "get_user_subscriptions" to ::subscriptions, "channel_favorite_update" to ::subscribe,
        "add_to_favourites" to { r -> favourite(r, true) }, "remove_from_favourites" to { r -> favourite(r, false) }
    )

    private fun session(r: Req): Any {
        val fresh = r.str("create") == "1" || r.str("user_id").let { it.isEmpty() || it == "0" }
        val u = if (fresh) s.newUser() else s.user(r)
        r.str("push_id").takeIf { it.isNotEmpty() }?.let { u.pushId = it }
        // An invitation link names the inviter: the two become contacts.
        val inviter = s.users[r.str("user_from")]
        if (inviter != null && inviter != u) {
            u.contacts.add(inviter.id)
            inviter.contacts.add(u.id)
        }
        val sid = "s" + s.token()
        s.sessions[sid] = u.id
        return JSONObject().put("session_id", sid).put("version", s.dict.version).put("enable_switch_server", s.enableSwitchServer)
            .put("is_web_login", if (u.webLogin) 1 else 0)
            .put("is_update_availble", if (s.latestAppVersion.isNotEmpty() && s.olderThan(r.str("app_version"), s.latestAppVersion)) 1 else 0).put("user_data", s.profile(u))
    }

    /** The app applies the answer only when req echoes its version; the dictionary has no newer delta here. */
    private fun dictionary(r: Req): Any = JSONObject().put("req", r.str("version")).put("check", s.dict.version)
        .put("changes", JSONObject().put("drop", JSONArray()).put("remove", JSONArray()).put("add", JSONArray()).put("replace", JSONArray()))

    private fun addLog(r: Req): Any {
        s.logs.add(r.str("text"))
        return JSONObject().put("logged", s.logs.size)
    }

    private fun email(r: Req): String {
        val email = r.need("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(1012, "'$email' is not an e-mail address")
        return email
    }

    /** The account that holds this e-mail; no e-mail is nobody's. */
    private fun owner(email: String) = if (email.isEmpty()) null else s.users.values.firstOrNull { it.email == email }

    private fun sendCode(r: Req): Any {
        val u = s.user(r)
        val email = email(r)
        val owner = owner(email)
        if (r.str("mode") == "restore") {
            if (owner == null) throw ApiError(1020, "no account with $email")
        } else if (owner != null && owner != u) throw ApiError(1010, "$email is used by another account")
        val code = (1..s.codeLength).map { s.random.nextInt(if (it == 1) 1 else 0, 10) }.joinToString("")
        s.codes[email] = code
        server.log("code for $email: $code")
        return JSONObject().put("email", email).put("sent", 1)
    }

    private fun checkCode(r: Req, email: String) {
        val code = r.str("user_email_validation_token").trim()
        if (code.isEmpty() || s.codes[email] != code) throw ApiError(1011, "wrong code for $email")
    }

    private fun verifyEmail(r: Req): Any {
        val u = s.user(r)
        val email = email(r)
        checkCode(r, email)
        if (owner(email).let { it != null && it != u }) throw ApiError(1010, "$email is used by another account")
        u.email = email
        return JSONObject().put("email", email).put("verified", 1)
    }

    private fun restore(r: Req): Any {
        val email = email(r)
        checkCode(r, email)
        val u = owner(email) ?: throw ApiError(1020, "no account with $email")
        r.str("push_id").takeIf { it.isNotEmpty() }?.let { u.pushId = it }
        r.str("session_id").takeIf { it.isNotEmpty() }?.let { s.sessions[it] = u.id }
        return s.profile(u).put("user_id", u.id)
    }

    private fun updateUser(r: Req): Any {
        val u = s.user(r)
        val d = r.obj("data")
        fun text(k: String, set: (String) -> Unit) { if (d.has(k)) set(d.optString(k).trim()) }
        text("fullName") { u.fullName = it }
        text("country") { u.country = it }
        text("university") { u.university = it }
        text("speciality") { u.speciality = it }
        text("country_of_university") { u.countryOfUniversity = it }
        text("region") { u.region = it }
        text("city") { u.city = it }
        text("zipCode") { u.zipCode = it }
        text("email") {
            val e = it.lowercase()
            if (owner(e).let { o -> o != null && o != u }) throw ApiError(1010, "$e is used by another account")
            if (e.isNotEmpty()) u.email = e
        }
        if (d.has("languages")) u.languages = checked(Req.toArr(d.opt("languages")))
        if (d.has("shareProfile")) u.shareProfile = d.optInt("shareProfile", 1)
        for (k in listOf("academic_phone", "preferred_contact_time", "academic_email", "academic_rank", "other_information"))
            if (d.has(k)) u.academic.put(k, d.optString(k))
        if (d.has("key_specialties")) u.academic.put("key_specialties", checked(Req.toArr(d.opt("key_specialties"))))
        // A host-a-channel request is granted at once here: the account becomes a professor.
        if (u.academic.optString("academic_rank").isNotEmpty() && !u.professor) {
            u.roles.add("professor")
            u.professorRequest = "1"
        }
        r.str("push_id").takeIf { it.isNotEmpty() }?.let { u.pushId = it }
        return s.profile(u)
    }

    private fun checked(a: JSONArray) = jsonArray(a.objects().filter { it.optBoolean("checked", true) }
        .map { JSONObject().put("text", it.optString("text")) })

    private fun uploadPicture(r: Req): Any {
        val u = s.user(r)
        u.picture = r.files["profile_picture"] ?: r.files.values.firstOrNull() ?: throw ApiError(1000, "no picture in the request")
        return JSONObject().put("id", u.id).put("size", u.picture!!.size)
    }

    private fun loginWeb(r: Req): Any {
        val u = s.user(r)
        u.webLogin = true
        s.sessions[r.need("session_id")] = u.id
        return JSONObject().put("session_id", r.str("session_id")).put("patient", r.str("patient"))
    }

    private fun leaderboard(r: Req): Any {
        val u = s.user(r)
        val channel = r.str("channel_id")
        val spec = r.str("specialization")
        val type = r.str("type", "world")
        val inChannel = { x: User -> s.finished(x.id).filter { it.channelId == channel } }
        val list = when {
            channel.isNotEmpty() -> s.ranking({ s.points(inChannel(it)) }) { inChannel(it).isNotEmpty() }
            else -> s.ranking({ if (spec.isEmpty() || spec == "All Specialties") it.points else s.points(s.finished(it.id, spec)) }) {
                when (type) {
                    "country" -> it.country.isNotEmpty() && it.country == u.country
                    "university" -> it.university.isNotEmpty() && it.university == u.university
                    else -> true
                }
            }
        }
        val (rank, percentile) = s.rankOf(u, list)
        val board = JSONArray()
        list.forEachIndexed { i, (x, points) ->
            if (i < 50 || x == u) {
                if (i >= 50) board.put(JSONObject().put("empty", 1))
                board.put(s.info(x).put("points", points.toString()).put("rank", (i + 1).toString()).put("empty", 0))
            }
        }
        val out = JSONObject().put("rank", rank).put("percentile", percentile).put("main_achievement", u.mainAchievement)
            .put("level", u.level).put("level_up_total_count", LEVEL_WINS).put("level_up_won_count", u.levelWins).put("leaderboard", board)
        if (channel.isNotEmpty()) {
            val quizzes = s.channelQuizzes(channel)
            out.put("total_quiz", quizzes.size).put("played_quiz", quizzes.count { s.resultOf(u.id, it.id) != null })
        }
        return out
    }

    private fun teamLeaderboard(r: Req): Any {
        s.user(r)
        val players = s.users.values.filter { s.finished(it.id).isNotEmpty() }
        val countries = players.filter { it.country.isNotEmpty() }.groupBy { it.country }
            .map { (c, l) -> c to l.sumOf { it.points } }.sortedByDescending { it.second }
        val universities = players.filter { it.university.isNotEmpty() }.groupBy { it.countryOfUniversity.ifEmpty { it.country } to it.university }
            .map { (k, l) -> k to l.sumOf { it.points } }.sortedByDescending { it.second }
        return JSONObject()
            .put("countries", jsonArray(countries.map { JSONObject().put("country", it.first).put("point", it.second) }))
            .put("universities", jsonArray(universities.map {
                JSONObject().put("country", it.first.first).put("university", it.first.second).put("point", it.second)
            }))
    }

    private fun achievementJson(a: Achievement, u: User, spec: String): JSONObject {
        val done = a.metric(u, spec)
        return JSONObject().put("code", a.code).put("img_code", "achievement_${a.code}").put("spec", spec)
            .put("title", a.title).put("body", a.body).put("completed", minOf(done, a.total)).put("total", a.total)
            .put("is_active", if (done >= a.total) 1 else 0)
    }

    /**
     * One row per series: the highest tier reached (the app lets a reached row become the main
     * achievement), or the first tier while none is; the other tiers inactive under it.
     */
    private fun achievements(r: Req): Any {
        val u = s.user(r)
        val spec = r.str("specialization").ifEmpty { "All Specialties" }
        val rows = s.achievements.groupBy { it.code.substringBefore('_') }.values.map { tiers ->
            val shown = tiers.indexOfLast { it.metric(u, spec) >= it.total }.coerceAtLeast(0)
            achievementJson(tiers[shown], u, spec)
                .put("inactive_achievements", jsonArray(tiers.filterIndexed { i, _ -> i != shown }.map { achievementJson(it, u, spec) }))
        }
        return JSONObject().put("achievements", jsonArray(rows))
    }

    private fun setMainAchievement(r: Req): Any {
        val u = s.user(r)
        val code = r.need("code")
        if (code !in u.achieved) throw ApiError(1005, "achievement '$code' is not reached yet")
        val a = s.achievements.first { it.code == code }
        u.mainAchievement = JSONObject().put("code", code).put("img_code", r.str("img_code").ifEmpty { "achievement_$code" })
            .put("active_title", a.title).put("active_text", a.body)
        return u.mainAchievement
    }

    /** My contacts; with a filter also the other registered users it matches, so they can be challenged. */
    private fun contacts(r: Req): Any {
        val u = s.user(r)
        val text = r.str("filter").trim().lowercase()
        val comp = r.str("competition")
        val mine = u.contacts.mapNotNull { s.users[it] }
        val found = if (text.isEmpty()) mine else (mine + s.users.values.filter { it.fullName.isNotEmpty() })
            .distinct().filter { it != u && (it.fullName.lowercase().contains(text) || it.email.contains(text)) }
        val rows = found.drop(r.int("from")).take(r.int("count", 50)).map { x ->
            val (self, other) = s.challengePoints(u.id, x.id)
            s.info(x).put("email", x.email).put("contact_muted", if (x.id in u.muted) 1 else 0)
                .put("selfPoints", self.toString()).put("opponentPoints", other.toString())
                .put("played", if (comp.isNotEmpty() && s.resultOf(x.id, comp) != null) 1 else 0)
        }
        return JSONObject().put("count", found.size.toString()).put("contacts", jsonArray(rows))
    }

    private fun removeContact(r: Req): Any {
        val u = s.user(r)
        u.contacts.remove(r.need("contact_id"))
        return JSONObject().put("count", u.contacts.size)
    }

    private fun muteContact(r: Req): Any {
        val u = s.user(r)
        val id = r.need("contact_id")
        if (r.int("mute") == 1) u.muted.add(id) else u.muted.remove(id)
        return JSONObject().put("muted", if (id in u.muted) 1 else 0)
    }

    private fun notifications(r: Req): Any {
        val u = s.user(r)
        val mine = s.notes.filter { it.user == u.id }.reversed()
        val badge = mine.count { !it.seen }.toString()
        return JSONObject().put("notifications", jsonArray(mine.map {
            JSONObject().put("id", it.id).put("status", if (it.seen) "seen" else "not_seen").put("badge", badge).put("time", it.time)
                .put("data", JSONObject().put("text", JSONObject().put("title", it.title).put("body", it.body)).put("extraparams", it.extra))
        }))
    }

    private fun markNotes(r: Req, which: (Note) -> Boolean): Any {
        val u = s.user(r)
        // Collecting an add_points note credits the points it carries, once.
        s.notes.filter { it.user == u.id && which(it) && !it.seen }.forEach {
            it.seen = true
            if (it.type == "add_points") u.points += it.extra.optInt("points")
        }
        return JSONObject().put("badge", s.notes.count { it.user == u.id && !it.seen })
    }

    private fun removeNotification(r: Req): Any {
        val u = s.user(r)
        s.notes.removeAll { it.user == u.id && it.id == r.str("notification") }
        return JSONObject().put("badge", s.notes.count { it.user == u.id && !it.seen })
    }

    /** A professor's channel as Models/SubscribeChannelItem.kt reads it. */
    private fun channel(p: User, u: User, type: String): JSONObject {
        val quizzes = s.channelQuizzes(p.id)
        val user = s.info(p).put("played_quiz", quizzes.count { s.resultOf(u.id, it.id) != null }).put("total_quiz", quizzes.size)
            .put("academic_rank", p.academic.optString("academic_rank")).put("department", p.speciality)
            .put("key_specialties", p.academic.optJSONArray("key_specialties") ?: JSONArray())
        return JSONObject().put("user", user).put("id", p.id).put("type", type)
            .put("favorite", if (p.id in u.subscriptions) "1" else "0").put("muted", if (u.subscriptions[p.id] == true) "1" else "0")
    }

    private fun page(r: Req, list: List<JSONObject>) = JSONObject().put("users", jsonArray(list.drop(r.int("from")).take(r.int("count", 50))))

    private fun searchChannels(r: Req): Any {
        val u = s.user(r)
        val text = (Req.toObj(r.str("filter"))?.optString("text") ?: r.str("filter")).trim().lowercase()
        val found = s.users.values.filter { p ->
            p.professor && p != u && listOf(p.fullName, p.university, p.speciality, p.academic.toString()).any { it.lowercase().contains(text) }
        }
        return page(r, found.map { channel(it, u, "public") })
    }

    /** Channels of my university, and those I subscribed to; filter.favorite="1" keeps the subscribed only. */
    private fun privateChannels(r: Req): Any {
        val u = s.user(r)
        val favourites = Req.toObj(r.str("filter"))?.optString("favorite") == "1"
        val found = s.users.values.filter { p ->
            p.professor && p != u && (p.id in u.subscriptions || (!favourites && p.university.isNotEmpty() && p.university == u.university))
        }
        return page(r, found.map { channel(it, u, "private") })
    }

    private fun subscriptions(r: Req): Any {
        val u = s.user(r)
        return page(r, u.subscriptions.keys.mapNotNull { s.users[it] }.map { channel(it, u, "public") })
    }

    private fun subscribe(r: Req): Any {
        val u = s.user(r)
        val p = s.users[r.need("channel_id")]?.takeIf { it.professor } ?: throw ApiError(1404, "no channel ${r.str("channel_id")}")
        if (r.str("favorite") == "1") u.subscriptions[p.id] = r.str("notifications") == "1" else u.subscriptions.remove(p.id)
        return channel(p, u, "public")
    }

    private fun favourite(r: Req, add: Boolean): Any {
        val u = s.user(r)
        val key = r.str("type", "patient") + ":" + r.need("id")
        if (add) u.favourites.add(key) else u.favourites.remove(key)
        return JSONObject().put("is_favourite", if (key in u.favourites) 1 else 0)
    }
}
