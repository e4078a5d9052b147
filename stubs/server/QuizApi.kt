// Stand-in for the app's own REST server (in-memory, for runs and tests here): quizzes. It
// generates patients from the dictionary, answers questions from the patient's findings, scores
// the diagnoses, and keeps history, challenges, channel quizzes and the Dr Lex bot's replay.
package com.evvara.terramedicum.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

class QuizApi(private val s: State) {
    private val d get() = s.dict

    val routes: Map<String, (Req) -> Any> = mapOf(
        "create_quiz" to ::createQuiz, "ask_question" to ::ask, "get_hint" to ::hint, "finish_quiz" to ::finish,
        "save_ai_additional_info" to ::saveAiInfo, "set_quiz_rating" to ::rate, "get_competition_mcq_list" to ::mcq,
        "get_competition_full_factors_list" to ::fullFactors, "submit_quiz_problem" to ::problem,
        "get_top_users" to ::topUsers, "get_bot_actions" to ::bot, "chalange_contacts" to ::challenge,
        "get_contact_history" to ::contactHistory, "get_user_competitions" to ::history, "get_user_stats" to ::userStats,
        "get_my_quizzes" to ::myQuizzes
    )

    /** The patient as Models/Quiz.kt reads it; the last complaint is the final diagnosis. */
    fun patient(c: Competition, lang: String, channel: Boolean): JSONObject {
        val who = if (c.gender == "male") "man" else "woman"
        val complaint = d.modelOf(c.diag)?.optString("complaint").orEmpty()
        val intro = "A ${c.age}-year-old $who" + (if (c.pregnant > 0) ", ${c.pregnant} weeks pregnant," else "") + when {
            complaint.isNotEmpty() -> " presents with:___ENTER___$complaint"
            c.told.isEmpty() -> " comes in for an examination."
            else -> " presents with:" + c.told.joinToString("") { "___ENTER___" + it.name(lang) }
        }
        val out = JSONObject().put("competition", c.id).put("age", c.age).put("gender", c.gender).put("pregnant", c.pregnant)
            .put("complains", JSONArray().put(JSONObject().put("text", intro)).put(JSONObject().put("text", c.diag.label(lang))))
            .put("time", c.time).put("diagnose_count", 1).put("benchmark_cost", c.benchmark).put("images", JSONArray())
            .put("difficulty_level", c.difficulty.toString()).put("score", c.score.toString()).put("lose_score", c.loseScore.toString())
            .put("source", if (c.channelId.isNotEmpty() || channel) s.users[c.creator]?.name.orEmpty() else "")
            .put("hint_not_available", if (channel) "1" else "0").put("mcq_available", if (channel) 1 else 0)
        if (channel) {
            // Channel quizzes are multiple choice: the diagnosis among four seeded others.
            val rnd = Random(c.id.hashCode())
            val choices = (listOf(c.diag) + d.diagnoses.filter { it != c.diag }.shuffled(rnd).take(4)).shuffled(rnd)
            out.put("mcq_diagnose_list", jsonArray(choices.map { it.code }))
        }
        return out
    }

    private fun play(u: User, r: Req): Play {
        val comp = r.str("competition").ifEmpty { r.str("competition_id") }
        return (if (comp.isNotEmpty()) s.plays.lastOrNull { it.user == u.id && it.comp.id == comp } else s.current[u.id])
            ?: throw ApiError(1050, "no quiz in play" + if (comp.isEmpty()) "" else " for $comp")
    }

    private fun comp(id: String) = s.comps[id] ?: throw ApiError(1050, "no quiz '$id'")

    /** The quiz a field names, else the caller's latest (the app clears its current quiz before comparing). */
    private fun compOf(r: Req, u: User, key: String) =
        r.str(key).takeIf { it.isNotEmpty() }?.let { comp(it) } ?: s.current[u.id]?.comp ?: throw ApiError(1050, "no quiz given")

    private fun createQuiz(r: Req): Any {
        val u = s.user(r)
        val channel = r.str("channel_id")
        val spec = r.str("specialization").ifEmpty { "All Specialties" }
        val c = when {
            r.str("competition").isNotEmpty() -> comp(r.str("competition"))
            channel.isNotEmpty() && channel != u.id -> s.channelQuizzes(channel).firstOrNull { s.resultOf(u.id, it.id) == null }
                ?: throw ApiError(1060, "every quiz of channel $channel is played")
            else -> generate(u, if (channel == u.id) channel else "", spec)
        }
        val opponent = r.str("opponent_id").takeIf { it != u.id }.orEmpty()
        val p = Play(s.newId("g"), u.id, c, opponent, r.str("blind_opponent"), channel, spec)
        s.plays.add(p)
        s.current[u.id] = p
        s.users[opponent]?.let { it.contacts.add(u.id); u.contacts.add(it.id) }
        return patient(c, r.lang, channel.isNotEmpty()).put("level", u.level.toString()).put("quiz_internal_info", "${c.id} ${c.diag.code}")
    }

    private fun generate(u: User, channel: String, spec: String): Competition {
        if (d.diagnoses.isEmpty()) throw ApiError(1003, "the dictionary holds no diagnoses: no patient can be generated")
        val forced = s.nextDiagnosis?.let { d.diag(it) }
        s.nextDiagnosis = null
        // A diagnosis of the asked specialty when the model names one, else any.
        val pool = d.diagnoses.filter { d.modelOf(it)?.optJSONArray("specialties")?.strings()?.contains(spec) == true }.ifEmpty { d.diagnoses }
        val diag = forced ?: pool[s.random.nextInt(pool.size)]
        val m = d.modelOf(diag)
        val gender = m?.optString("gender")?.takeIf { it == "male" || it == "female" } ?: if (s.random.nextBoolean()) "male" else "female"
        val ages = m?.optJSONArray("age")?.let { it.getInt(0)..it.getInt(1) } ?: 18..80
        val age = ages.first + s.random.nextInt(ages.last - ages.first + 1)
        val pregnant = if (gender == "female" && age in 20..40 && s.random.nextInt(6) == 0) 8 + s.random.nextInt(30) else 0
        val c = Competition(s.newId("c"), u.id, diag, d.findingsOf(diag), d.complaintsOf(diag), age, gender, pregnant, channel, spec)
        // The benchmark asks the vital signs (asked at every start) and the cheapest way to each hidden finding.
        c.benchmark = (listOfNotNull(d.term(VITALS)) + c.hidden.map { d.revealer(it) }).distinctBy { it.code }.sumOf { it.cpt }
        s.comps[c.id] = c
        return c
    }

    /** The answered FactorTerm: an order lists its findings, a finding says yes or no. */
    fun answer(c: Competition, q: JSONObject, lang: String): JSONObject {
        val code = q.optString("code")
        val t = d.term(code)
        val name = q.optString("name").ifEmpty { q.optString("text") }
        val out = if (t != null) d.termJson(t, lang) else JSONObject().put("id", q.optInt("id", 0)).put("code", code)
            .put("termType", q.optString("termType")).put("name", name).put("text", name).put("factorCode", q.optString("factorCode"))
            .put("loincCode", q.optString("loincCode")).put("cpt", q.optString("cpt"))
        val kids = d.children[code].orEmpty()
        if (kids.isEmpty()) return result(c, code, out.put("factors", JSONArray()), lang)
        val factors = jsonArray(kids.map { k -> result(c, k.code, d.termJson(k, lang).put("cpt", ""), lang) })
        return out.put("factors", factors).put("answer", "").put("is_normal", if (factors.objects().any { it.optInt("is_normal") == 0 }) 0 else 1)
    }

    /** What one question shows for this patient: the states it reveals, or yes for a state asked as it is; else normal / no. */
    private fun result(c: Competition, code: String, out: JSONObject, lang: String): JSONObject {
        d.modelAnswer(c.diag, c.gender, code)?.let { a -> a.keys().forEach { out.put(it, a.get(it)) }; return out }
        val shown = c.findings.filter { it.code != code && d.testOf(it) == code }
        val has = c.findings.firstOrNull { it.code == code }
        val answer = when {
            shown.isNotEmpty() -> shown.joinToString(", ") { it.name(lang) }
            has != null -> if (d.told(has)) "Yes" else "Abnormal"
            d.term(code)?.let { d.isFinding(code) && d.told(it) } == true -> "No"
            else -> "Normal"
        }
        return out.put("is_normal", if (shown.isNotEmpty() || has != null) 0 else 1).put("answer", answer)
    }

    /** The patient's findings that the asked codes (and the complaints) have revealed. */
    private fun revealed(c: Competition, codes: Collection<String>): Set<String> {
        val asked = codes.flatMap { d.reveals(it) }.toSet()
        return c.findings.filter { it in c.told || it.code in asked || d.testOf(it) in asked }.map { it.code }.toSet()
    }

    private fun missed(c: Competition, codes: Collection<String>): List<Term> = revealed(c, codes).let { f -> c.findings.filter { it.code !in f } }

    private fun price(asked: Collection<JSONObject>) =
        asked.sumOf { q -> d.term(q.optString("code"))?.cpt ?: q.optString("cpt").toDoubleOrNull() ?: 0.0 }

    private fun efficiency(c: Competition, cost: Double) = if (cost <= c.benchmark || cost <= 0.0) 100 else (c.benchmark * 100 / cost).toInt()

    private fun ask(r: Req): Any {
        val u = s.user(r)
        val p = play(u, r)
        if (p.done) throw ApiError(1030, "the quiz ${p.comp.id} is over")
        val a = answer(p.comp, r.obj("question"), r.lang)
        p.asked.putIfAbsent(a.optString("code"), a)
        val cost = price(p.asked.values)
        return JSONObject().put("question", a).put("current_cost", cost).put("efficiency", efficiency(p.comp, cost).toDouble())
    }

    /** The cheapest test that reveals a finding not found yet; none inside a channel or when all are found. */
    private fun hint(r: Req): Any {
        val u = s.user(r)
        val p = play(u, r)
        if (p.channelId.isNotEmpty() || p.done) return JSONObject()
        val next = missed(p.comp, r.arr("questions").objects().map { it.optString("code") } + p.asked.keys).firstOrNull()
            ?: return JSONObject()
        return JSONObject().put("hint_info", JSONObject().put("points", HINT_POINTS))
            .put("factor", JSONObject().put("question", answer(p.comp, d.termJson(d.revealer(next), r.lang), r.lang)))
    }

    private fun finish(r: Req): Any {
        val u = s.user(r)
        val p = play(u, r)
        p.result?.let { return it }
        val c = p.comp
        val lang = r.lang
        val picks = r.arr("diagnoses").objects()
        // Questions the server did not answer were unlocked by hints: each costs HINT_POINTS, once.
        val questions = r.arr("questions").objects()
        p.hinted += questions.count { it.optString("code") !in p.asked }
        questions.forEach { p.asked.putIfAbsent(it.optString("code"), it) }
        val price = price(p.asked.values)
        val eff = efficiency(c, price)
        val right = picks.any { c.diag.matches(it.optString("code"), it.optString("ICD10")) }
        val missed = missed(c, p.asked.keys)
        val results = jsonArray(picks.map { pick ->
            JSONObject().put("code", pick.optString("code")).put("ICD10", pick.optString("ICD10")).put("ICD10CM", pick.optString("ICD10CM"))
                .put("ICD11", pick.optString("ICD11")).put("text", pick.optString("text"))
                .put("status", if (c.diag.matches(pick.optString("code"), pick.optString("ICD10"))) "correct" else "wrong")
        })
        if (!right) results.put(c.diag.json(lang).put("status", "missed"))
        val missedJson = jsonArray(missed.map { d.termJson(it, lang).put("uid", it.code).put("answer", "Present").put("is_normal", 0) })
        val failedBefore = p.failed
        // On the right track: the patient's ICD-10 category (the code before its dot) with another
        // subcode; no attempt is lost and, as with a retry, a test for a missed finding is added.
        val close = !right && c.diag.icd10.isNotEmpty() &&
            picks.any { it.optString("ICD10").substringBefore('.') == c.diag.icd10.substringBefore('.') }
        if (!right && !close && picks.isNotEmpty()) p.failed++
        val retry = !right && picks.isNotEmpty() && (close || p.failed < ATTEMPTS)
        val out = JSONObject().put("status", if (right) "win" else "lose").put("hint", if (close) 2 else if (retry) 1 else 0).put("result", results)
            .put("price", price).put("efficiency", eff).put("missed_factors", missedJson).put("misseds", missedJson)
            .put("total_attempts", ATTEMPTS).put("failed_attempts", if (retry) p.failed else failedBefore)
            .put("max_score", 100 * (ATTEMPTS - p.failed).coerceAtLeast(0) / ATTEMPTS).put("info", JSONObject().put("id", p.id))
            .put("complains", patient(c, lang, false).getJSONArray("complains"))
        if (retry) {
            // Wrong or close, one more try: the cheapest test for a missed finding is added as an answer.
            missed.firstOrNull()?.let { f ->
                val a = answer(c, d.termJson(d.revealer(f), lang), lang)
                p.asked.putIfAbsent(a.optString("code"), a)
                out.put("diagnose_questions", JSONArray().put(a))
            }
            return out.put("questions", jsonArray(p.asked.values)).put("level", u.level.toString()).put("user_level", u.level)
        }
        val level = u.level
        var levelUp = 0
        val earned: Int
        if (right) {
            earned = (c.score * (50 + eff / 2) / 100 - HINT_POINTS * p.hinted).coerceAtLeast(0)
            u.points += earned
            if (++u.levelWins >= LEVEL_WINS) {
                levelUp = 1
                u.level++
                u.levelWins = 0
            }
        } else {
            earned = minOf(c.loseScore, u.points)
            u.points -= earned
        }
        out.put("questions", jsonArray(p.asked.values)).put("score", earned).put("level", level.toString()).put("user_level", u.level)
            .put("is_level_up", levelUp).put("level_up_total_count", LEVEL_WINS)
            .put("level_up_won_count", if (levelUp == 1) LEVEL_WINS else u.levelWins)
        p.status = if (right) "win" else "lose"
        p.earned = earned
        p.efficiency = eff
        p.price = price
        p.finished = now()
        s.users[p.opponent]?.let { opp ->
            val theirs = s.resultOf(opp.id, c.id)
            val outcome = if (theirs == null) "pending" else when (s.beats(p, theirs)) { 1 -> "win"; -1 -> "lose"; else -> "draw" }
            out.put("result_with_opponent", JSONObject().put("status", outcome)
                .put("answer", when (theirs?.status) { null -> ""; "win" -> "correct"; else -> "wrong" })
                .put("opponent_price", theirs?.price ?: "").put("opponent_questions_count", theirs?.result?.optJSONArray("questions")?.length() ?: 0)
                .put("opponent", JSONObject().put("id", opp.id).put("fullName", opp.name)))
            s.notify(opp.id, "competition_done", "${u.name} played your challenge",
                "${if (right) "Right" else "Wrong"} diagnosis at a cost of $price", JSONObject().put("id", "${u.id}___${c.id}"))
        }
        p.result = out
        s.checkAchievements(u)
        return out
    }

    private fun saveAiInfo(r: Req): Any {
        val u = s.user(r)
        s.reports.add(JSONObject().put("type", "ai_info").put("user", u.id).put("data", r.obj("data")))
        return JSONObject().put("saved", s.reports.count { it.optString("type") == "ai_info" })
    }

    private fun rate(r: Req): Any {
        val u = s.user(r)
        val p = play(u, r)
        p.rating = r.int("rating").coerceIn(-1, 1)
        return JSONObject().put("rating", p.rating).put("likes", s.plays.filter { it.comp == p.comp }.sumOf { it.rating })
    }

    /** Multiple choice of tests: the ones that reveal findings not found yet, among seeded others. */
    private fun mcq(r: Req): Any {
        val u = s.user(r)
        val p = play(u, r)
        val codes = r.arr("questions").objects().map { it.optString("code") } + p.asked.keys
        val useful = missed(p.comp, codes).map { d.revealer(it).code }.distinct().take(3)
        if (useful.isEmpty()) return JSONObject().put("list", JSONArray())
        val rnd = Random(p.comp.id.hashCode() + codes.size)
        val others = d.tests.filter { it !in codes && it !in useful && d.term(it) != null }.shuffled(rnd).take(6 - useful.size)
        return JSONObject().put("list", jsonArray((useful + others).shuffled(rnd)))
    }

    private fun fullFactors(r: Req): Any {
        val c = compOf(r, s.user(r), "competition_id")
        val out = JSONArray().put(JSONObject().put("is_title", 1).put("title", "Findings").put("count", c.findings.size))
        c.findings.forEach {
            val answer = d.modelAnswer(c.diag, c.gender, it.code)?.optString("answer") ?: "Present"
            out.put(JSONObject().put("is_title", 0).put("factor_data", d.termJson(it, r.lang).put("answer", answer).put("is_normal", 0).put("factors", JSONArray())))
        }
        val tests = (c.hidden.map { d.revealer(it) } + d.resultsOf(c.diag)).filter { !d.isFinding(it.code) }.distinctBy { it.code }
        if (tests.isNotEmpty()) out.put(JSONObject().put("is_title", 1).put("title", "Tests").put("count", tests.size))
        tests.forEach { out.put(JSONObject().put("is_title", 0).put("factor_data", answer(c, d.termJson(it, r.lang), r.lang))) }
        return out
    }

    private fun problem(r: Req): Any {
        val u = s.user(r)
        val images = r.files.values.map { bytes -> s.newId("img").also { s.images[it] = bytes } }
        val id = s.newId("q")
        s.reports.add(JSONObject().put("type", "problem").put("id", id).put("user", u.id).put("competition", r.str("competition_id"))
            .put("description", r.str("description")).put("images", jsonArray(images)))
        return JSONObject().put("id", id).put("images", jsonArray(images))
    }

    /** The best three results of a quiz: right before wrong, then cheaper, then more efficient. */
    private fun topUsers(r: Req): Any {
        val comp = compOf(r, s.user(r), "competition").id
        val best = s.plays.filter { it.comp.id == comp && it.done }.groupBy { it.user }.map { it.value.last() }
            .sortedWith(compareByDescending<Play> { it.status == "win" }.thenBy { it.price }.thenByDescending { it.efficiency }).take(3)
        return jsonArray(best.map { JSONObject().put("result", it.result).put("user", s.info(s.users[it.user]!!)) })
    }

    /** Dr Lex plays the quiz: the cheapest test per hidden finding, ranking diagnoses after each. */
    private fun bot(r: Req): Any {
        val c = compOf(r, s.user(r), "competition")
        val lang = r.lang
        val known = c.told.map { it.code }.toMutableSet()
        val asked = JSONArray()
        val history = JSONArray()
        fun step() {
            val ranked = d.rank(known).take(3)
            history.put(JSONObject().put("questions", JSONArray(asked.toString())).put("price", price(asked.objects()))
                .put("diagnoses", jsonArray(ranked.map { d.riskJson(it, known, lang) })))
        }
        step()
        for (t in c.hidden.map { d.revealer(it) }.distinctBy { it.code }) {
            asked.put(answer(c, d.termJson(t, lang), lang))
            known.addAll(revealed(c, listOf(t.code)))
            step()
        }
        val top = d.rank(known).firstOrNull()
        val confidence = top?.second ?: 0.0
        return JSONObject().put("history", history)
            .put("diseases", JSONArray().put(JSONObject().put("text", c.diag.label(lang)).put("status", if (top?.first == c.diag) "win" else "lose")))
            .put("confidence_level", if (confidence >= 80) "high" else if (confidence >= 50) "medium" else "low")
    }

    private fun challenge(r: Req): Any {
        val u = s.user(r)
        val c = compOf(r, u, "competition")
        val ids = r.arr("contacts").strings().filter { it != u.id && s.users.containsKey(it) }.distinct()
        if (ids.isEmpty()) throw ApiError(1000, "no known user to challenge")
        for (id in ids) {
            s.challenges.add(Challenge(u.id, id, c.id))
            u.contacts.add(id)
            s.users[id]!!.contacts.add(u.id)
            s.notify(id, "competition", "${u.name} challenges you", "Diagnose the same patient and compare your results",
                JSONObject().put("id", "${u.id}___${c.id}"))
        }
        return JSONObject().put("challenged", ids.size)
    }

    private fun contactHistory(r: Req): Any {
        val u = s.user(r)
        val o = s.users[r.need("opponent_id")] ?: throw ApiError(1404, "no user ${r.str("opponent_id")}")
        val ids = s.challenges.filter { setOf(it.from, it.to) == setOf(u.id, o.id) }.reversed().map { it.competition }.distinct()
        val rows = ids.drop(r.int("from")).take(r.int("count", 20)).mapNotNull { s.comps[it] }.map { c ->
            val mine = s.resultOf(u.id, c.id)
            val theirs = s.resultOf(o.id, c.id)
            val status = if (mine == null || theirs == null) "pending" else when (s.beats(mine, theirs)) { 1 -> "win"; -1 -> "lose"; else -> "draw" }
            JSONObject().put("time", mine?.finished ?: c.time).put("status", status).put("opponent_data", s.info(o))
                .put("patient", patient(c, r.lang, false))
                .also { row -> mine?.result?.let { row.put("result", it) }; theirs?.result?.let { row.put("opponent_result", it) } }
        }
        val (self, other) = s.challengePoints(u.id, o.id)
        return JSONObject().put("history", jsonArray(rows))
            .put("result", s.info(o).put("selfPoints", self.toString()).put("opponentPoints", other.toString()))
    }

    private fun stats(u: User): JSONObject {
        val done = s.finished(u.id)
        return JSONObject().put("win_percent", if (done.isEmpty()) 0.0 else done.count { it.status == "win" } * 100.0 / done.size)
            .put("efficiency", if (done.isEmpty()) 0.0 else done.map { it.efficiency }.average())
            .put("current_level", u.level.toString()).put("score", u.points.toString())
    }

    /**
     * A finished quiz as Models/ProfileHistoryItem.kt reads it. With an opponent given, "played"
     * tells whether that opponent played it too (only unplayed ones can be sent as a challenge).
     */
    private fun row(p: Play, u: User, lang: String, against: String): JSONObject {
        val c = p.comp
        val out = JSONObject().put("played", if (against.isEmpty() || s.resultOf(against, c.id) != null) 1 else 0)
            .put("is_favourite", if ("competition:${c.id}" in u.favourites) 1 else 0)
            .put("playing", s.plays.count { it.comp == c && !it.done }).put("count", s.plays.filter { it.comp == c && it.done }.map { it.user }.distinct().size)
            .put("channel_id", p.channelId).put("channel_type", if (p.channelId.isNotEmpty()) "private" else "")
            .put("patient", patient(c, lang, p.channelId.isNotEmpty()).put("time", p.finished)).put("time", p.finished).put("result", p.result ?: JSONObject.NULL)
        val opp = s.users[p.opponent]
        val theirs = opp?.let { s.resultOf(it.id, c.id) }
        out.put("quiz_type", if (opp != null && theirs != null) "challenge" else "dr_lex")
        if (opp != null && theirs != null) {
            out.put("opponent_data", s.info(opp)).put("opponent_result", theirs.result)
                .put("status", when (s.beats(p, theirs)) { 1 -> "win"; -1 -> "lose"; else -> "draw" })
        }
        return out
    }

    private fun history(r: Req): Any {
        val u = s.user(r)
        val against = r.str("opponent_id")
        val channel = r.str("channel_id")
        var list = s.plays.filter { it.user == u.id && it.done }.reversed()
        if (r.str("favourites") == "1") list = list.filter { "competition:${it.comp.id}" in u.favourites }
        if (channel.isNotEmpty()) list = list.filter { it.channelId == channel }
        if (against.isNotEmpty()) list = list.distinctBy { it.comp }
        val out = JSONObject().put("stats", stats(u))
            .put("competitions", jsonArray(list.drop(r.int("from")).take(r.int("count", 20)).map { row(it, u, r.lang, against) }))
        if (channel.isNotEmpty()) {
            val quizzes = s.channelQuizzes(channel)
            out.put("total_quiz", quizzes.size).put("played_quiz", quizzes.count { s.resultOf(u.id, it.id) != null })
        }
        return out
    }

    private fun userStats(r: Req): Any {
        val u = s.user(r)
        return s.info(u).put("stats", stats(u))
    }

    /** A professor's own quizzes, as Models/MyQuizzItem.kt reads them, under the professor's channel. */
    private fun myQuizzes(r: Req): Any {
        val u = s.user(r)
        val channels = JSONArray().put(JSONObject().put("university", u.university.ifEmpty { u.name })
            .put("department_name", u.speciality.ifEmpty { "General" }).put("type", "private").put("text", u.name))
        val rows = s.channelQuizzes(u.id).reversed().drop(r.int("from")).take(r.int("count", 20)).map { c ->
            val mine = s.resultOf(u.id, c.id)
            JSONObject().put("played", if (mine != null) 1 else 0).put("source", u.name)
                .put("is_favourite", if ("competition:${c.id}" in u.favourites) 1 else 0)
                .put("playing", s.plays.count { it.comp == c && !it.done })
                .put("count", s.plays.filter { it.comp == c && it.done }.map { it.user }.distinct().size)
                .put("patient", patient(c, r.lang, true)).put("result", mine?.result ?: JSONObject.NULL)
        }
        return JSONObject().put("channels", channels).put("competitions", jsonArray(rows))
    }

    companion object {
        const val VITALS = "8716-3"
        const val ATTEMPTS = 2
        const val HINT_POINTS = 2
    }
}
