// Stand-in for the app's own REST server (in-memory, for runs and tests here): cases posted for
// second opinions, the opinions on them, Dr Lex's risk check, and the suggestions read from a
// case's text with the dictionary.
package com.evvara.terramedicum.stubs.server

import org.json.JSONArray
import org.json.JSONObject

class CaseApi(private val s: State) {
    private val d get() = s.dict

    val routes: Map<String, (Req) -> Any> = mapOf(
        "get_patients_timeline" to ::timeline, "get_user_opinions" to ::myOpinions, "get_user_patients" to ::myCases,
        "load_patient" to ::load, "create_patient" to ::save, "update_patient" to ::save,
        "share_patient" to { r -> status(r, 1) }, "hide_patient" to { r -> status(r, 0) }, "remove_patient" to ::remove,
        "close_patient" to ::close, "suggest_second_opinion" to ::opinion, "remove_second_opinion" to ::removeOpinion,
        "show_case_web" to ::showWeb, "suggest_question_positions" to ::positions, "suggest_patient_anamnesis" to ::anamnesis,
        "get_factor_info" to ::factorInfo, "get_locations_from_findings" to ::locations, "check_risks" to ::risks,
        "suggest_opinion_comment" to ::comment, "check_diagnose_factors_for_patient" to ::checkDiagnoses,
        "create_patient_from_quiz" to ::fromQuiz
    )

    private fun case(r: Req, u: User, own: Boolean = false): Case {
        val c = s.cases[r.need("patient")] ?: throw ApiError(1404, "no case ${r.str("patient")}")
        if ((own || c.status == "private") && c.owner != u.id) throw ApiError(1403, "case ${c.id} is not yours")
        return c
    }

    /** Highlights of the dictionary terms in a text: offsets into it, as QuestionHighlightItem reads them. */
    private fun highlights(text: String) = jsonArray(d.termsIn(text).map { (t, at, length) ->
        JSONObject().put("location", at).put("length", length)
            .put("type", JSONObject().put("type", "color").put("color", if (d.isTest(t.code)) "#5A7C49" else "#007BFF"))
    })

    private fun author(u: User, anonymous: Int, viewer: User): JSONObject =
        if (anonymous == 1 && u != viewer) JSONObject().put("fullName", "Anonymous") else s.info(u)

    /** A case as Models/PatientItem.kt reads it in lists (opinions is a count there). */
    private fun item(c: Case, u: User): JSONObject {
        val personal = JSONObject().put("age", c.personal.optString("age", "0").ifEmpty { "0" })
            .put("gender", c.personal.optString("gender", "male").ifEmpty { "male" }).put("pregnancy", c.personal.optString("pregnancy", "0").ifEmpty { "0" })
        return JSONObject().put("patient", c.id).put("name", "Case ${c.id.drop(1)}").put("anamnesis_text", c.text)
            .put("anamnesis_positions", highlights(c.text)).put("diagnoses", c.diagnoses).put("personal_data", personal)
            .put("images", jsonArray(c.images)).put("share", c.share).put("status", c.status).put("opinions", c.opinions.size)
            .put("time", c.time).put("is_favourite", if ("patient:${c.id}" in u.favourites) 1 else 0)
    }

    private fun page(r: Req, list: List<Case>, u: User, default: Int) =
        list.sortedByDescending { it.time }.drop(r.int("from")).take(r.int("count", default)).map { item(it, u) }

    /** Shared cases of others, newest first; favourites="1" keeps my favourites only. */
    private fun timeline(r: Req): Any {
        val u = s.user(r)
        var list = s.cases.values.filter { it.owner != u.id && it.status != "private" }
        if (r.str("favourites") == "1") list = list.filter { "patient:${it.id}" in u.favourites }
        return JSONObject().put("patients", jsonArray(page(r, list, u, 20)))
    }

    private fun myOpinions(r: Req): Any {
        val u = s.user(r)
        var list = s.cases.values.filter { u.id in it.opinions }
        if (r.str("favourites") == "1") list = list.filter { "patient:${it.id}" in u.favourites }
        return jsonArray(page(r, list, u, 20))
    }

    private fun myCases(r: Req): Any {
        val u = s.user(r)
        var list = s.cases.values.filter { it.owner == u.id }
        if (r.str("favourites") == "1") list = list.filter { "patient:${it.id}" in u.favourites }
        return jsonArray(page(r, list, u, 3))
    }

    private fun load(r: Req): Any {
        val u = s.user(r)
        val c = case(r, u)
        val owner = s.users[c.owner]!!
        val opinions = jsonArray(c.opinions.values.map { o ->
            JSONObject().put("diagnoses", o.diagnoses).put("images", o.images).put("anamnesis_text", o.text).put("time", o.time)
                .put("anamnesis", o.anamnesis).put("user", author(s.users[o.author]!!, o.anonymous, u)).put("user_id", o.author)
                .put("anonymous", o.anonymous)
        })
        return item(c, u).put("anamnesis", c.anamnesis).put("user", author(owner, c.anonymous, u)).put("opinions", opinions)
            .put("locations", c.locations)
    }

    /** create_patient and update_patient: data plus new photos as imageFile{index} parts. */
    private fun save(r: Req): Any {
        val u = s.user(r)
        val data = r.obj("data")
        val c = if (r.path == "update_patient") {
            val id = data.optString("patient").ifEmpty { r.str("patient") }
            s.cases[id]?.takeIf { it.owner == u.id } ?: throw ApiError(1404, "no case $id of yours")
        } else Case(s.newId("p"), u.id).also { s.cases[it.id] = it }
        data.optJSONObject("personal_data")?.let { c.personal = it }
        if (data.has("anamnesis_text")) c.text = data.optString("anamnesis_text")
        if (data.has("anamnesis")) c.anamnesis = Req.toArr(data.opt("anamnesis"))
        if (data.has("anonymous")) c.anonymous = data.optInt("anonymous")
        if (data.has("share")) {
            c.share = data.optInt("share")
            if (c.status != "closed") c.status = if (c.share == 1) "public" else "private"
        }
        if (data.has("images")) {
            val kept = Req.toArr(data.opt("images")).strings().map { it.trim() }.filter { s.images.containsKey(it) }
            c.images.clear()
            c.images.addAll(kept)
        }
        data.optJSONObject("locations")?.let { c.locations = it }
        r.files.entries.sortedBy { it.key.filter(Char::isDigit).toIntOrNull() ?: 0 }.forEach { (_, bytes) ->
            c.images.add(s.newId("img").also { s.images[it] = bytes })
        }
        c.time = now()
        s.checkAchievements(u)
        return JSONObject().put("patient", c.id).put("status", c.status).put("images", jsonArray(c.images))
    }

    /** Sharing publishes the case at once here (no review step); hiding makes it private again. */
    private fun status(r: Req, share: Int): Any {
        val u = s.user(r)
        val c = case(r, u, own = true)
        c.share = share
        if (c.status != "closed") c.status = if (share == 1) "public" else "private"
        return JSONObject().put("patient", c.id).put("status", c.status)
    }

    private fun remove(r: Req): Any {
        val u = s.user(r)
        val c = case(r, u, own = true)
        s.cases.remove(c.id)
        return JSONObject().put("patient", c.id).put("removed", 1)
    }

    /** The owner's final diagnoses close the case; each opinion author learns whether they were right. */
    private fun close(r: Req): Any {
        val u = s.user(r)
        val c = case(r, u, own = true)
        c.diagnoses = jsonArray(r.arr("diagnoses").objects().map { JSONObject().put("code", it.optString("code")).put("text", it.optString("text")) })
        c.status = "closed"
        val finals = c.diagnoses.objects().map { it.optString("code") }.toSet()
        for (o in c.opinions.values) {
            val right = o.diagnoses.objects().any { it.optString("code") in finals }
            s.notify(o.author, "patient", "A case you gave an opinion on is closed",
                "Final diagnosis: ${c.diagnoses.objects().joinToString { it.optString("text") }}. Your opinion was ${if (right) "right" else "wrong"}.",
                JSONObject().put("id", c.id).put("patient", c.id))
            s.users[o.author]?.let { s.checkAchievements(it) }
        }
        return item(c, u)
    }

    private fun opinion(r: Req): Any {
        val u = s.user(r)
        val c = case(r, u)
        if (c.owner == u.id) throw ApiError(1006, "an opinion on your own case")
        if (c.status != "public") throw ApiError(1007, "case ${c.id} takes no opinions (${c.status})")
        val o = Opinion(u.id, r.arr("diagnoses"), r.str("anamnesis_text"), r.arr("anamnesis"), r.arr("images"), r.int("anonymous"))
        c.opinions[u.id] = o
        s.notify(c.owner, "patient", "New second opinion on your case",
            "${if (o.anonymous == 1) "A colleague" else u.name} suggests ${o.diagnoses.objects().joinToString { it.optString("text") }}",
            JSONObject().put("id", c.id).put("patient", c.id))
        s.checkAchievements(u)
        return JSONObject().put("patient", c.id).put("opinions", c.opinions.size)
    }

    /** The case owner removes any opinion on it; an author removes their own. */
    private fun removeOpinion(r: Req): Any {
        val u = s.user(r)
        val author = r.need("opinion")
        val c = case(r, u, own = author != u.id)
        c.opinions.remove(author) ?: throw ApiError(1404, "no opinion of $author on ${c.id}")
        s.notify(author, "patient", "Your opinion was removed", r.str("reason").ifEmpty { "The case owner removed your opinion" },
            JSONObject().put("id", c.id).put("patient", c.id))
        return JSONObject().put("patient", c.id).put("opinions", c.opinions.size)
    }

    private fun showWeb(r: Req): Any {
        val u = s.user(r)
        val c = case(r, u)
        return JSONObject().put("patient", c.id).put("web", if (u.webLogin) 1 else 0)
    }

    private fun positions(r: Req): Any = JSONObject().put("positions", highlights(r.str("question")))

    /** Findings named in a text; a "no"/"denies"/"without" just before a name answers it -1 (absent). */
    private fun factors(text: String, lang: String) = d.termsIn(text).map { (t, at, _) ->
        val before = text.substring(maxOf(0, at - 20), at).lowercase()
        d.factorJson(t, lang, if (Regex("\\b(no|denies|without|negative for)\\s+$").containsMatchIn(before)) "-1" else "1")
    }

    private fun anamnesis(r: Req): Any {
        val found = factors(r.str("anamnesis"), r.lang)
        return JSONObject().put("questions", jsonArray(found)).put("locations", d.locations(found.map { it.optString("code") }))
    }

    private fun factorInfo(r: Req): Any {
        val t = d.term(r.need("factor")) ?: throw ApiError(1404, "no term ${r.str("factor")}")
        return JSONObject().put("factor", d.factorJson(t, r.lang)).put("locations", d.locations(r.arr("findings").strings() + t.code))
    }

    private fun locations(r: Req): Any = JSONObject().put("locations", d.locations(r.arr("findings").strings()))

    /** Present findings of a case's anamnesis (Factor JSON): not deleted, answered yes or abnormal. */
    private fun present(anamnesis: JSONArray): Set<String> = anamnesis.objects().filter {
        it.optInt("deleted") == 0 && it.optString("answer").let { a -> a == "1" || (a != "-1" && a != "0" && it.optInt("is_normal", 1) == 0) }
    }.map { it.optString("code").ifEmpty { it.optString("uid") } }.toSet()

    /** Dr Lex: diagnoses that fit the present findings, and the tests that would tell them apart. */
    private fun risks(r: Req): Any {
        s.user(r)
        val all = Req.toArr(r.params["anamnesis"])
        val known = present(all)
        val asked = all.objects().map { it.optString("code").ifEmpty { it.optString("uid") } }.toSet()
        val ranked = d.rank(known).take(5)
        val orders = ranked.take(3).flatMap { d.findingsOf(it.first) }.filter { it.code !in asked }
            .map { d.revealer(it) }.filter { d.isTest(it.code) && it.code !in asked }.distinctBy { it.code }
        return JSONObject().put("models", jsonArray(ranked.map { d.riskJson(it, known, r.lang) }))
            .put("orders", jsonArray(orders.flatMap { o -> listOf(d.factorJson(o, r.lang)) + d.children[o.code].orEmpty().filter { it.code !in asked }
                .map { d.factorJson(it, r.lang).put("type", "finding").put("order_id", o.code).put("answer", "").put("is_normal", 1) } }))
    }

    private fun comment(r: Req): Any = jsonArray(factors(r.str("comment"), r.lang))

    /** For each picked diagnosis, its usual findings the case has not examined yet. */
    private fun checkDiagnoses(r: Req): Any {
        val u = s.user(r)
        val c = case(r, u)
        val examined = c.anamnesis.objects().filter { it.optInt("deleted") == 0 }.map { it.optString("code").ifEmpty { it.optString("uid") } }.toSet()
        return jsonArray(r.arr("diagnoses").objects().mapNotNull { pick ->
            val dg = d.diag(pick.optString("code")) ?: return@mapNotNull null
            val missing = d.findingsOf(dg).filter { it.code !in examined }
            if (missing.isEmpty()) null else JSONObject()
                .put("diagnose", JSONObject().put("name", pick.optString("name").ifEmpty { dg.name(r.lang) }).put("uid", dg.code).put("text", dg.name(r.lang)))
                .put("missed_factors", jsonArray(missing.map { d.termJson(it, r.lang).put("uid", it.code) }))
        })
    }

    /** Turns a played quiz's patient into a private case of the caller. */
    private fun fromQuiz(r: Req): Any {
        val u = s.user(r)
        val q = s.comps[r.need("competition")] ?: throw ApiError(1050, "no quiz ${r.str("competition")}")
        val c = Case(s.newId("p"), u.id)
        c.personal = JSONObject().put("age", q.age.toString()).put("gender", q.gender).put("pregnancy", q.pregnant.toString())
        c.text = "A ${q.age}-year-old ${if (q.gender == "male") "man" else "woman"} with " + q.told.joinToString(", ") { it.name(r.lang) }.ifEmpty { "no complaints" } + "."
        c.anamnesis = jsonArray(q.findings.map { d.factorJson(it, r.lang) })
        s.cases[c.id] = c
        s.checkAchievements(u)
        return JSONObject().put("patient", c.id)
    }
}
