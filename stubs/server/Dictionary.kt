// Stand-in for the app's own REST server (in-memory, for runs and tests here): the medical
// dictionary it builds patients from. It reads the same db_info.imy the app ships: one JSON line
// per chunk, {"result":{"req","check","changes":{"drop","remove","add","replace"}}}, whose lists
// hold the SQL that TerraDBOpenHelper.addFactors runs. Only INSERT/REPLACE ... VALUES rows are
// taken; the column names come from the statement or, without a list, from the app's CREATE TABLE.
// A line's "model" (which the app does not read) is the dictionary author's: per diagnosis its
// specialties, gender, age, complaint and findings {term, value|answer, findings, specificity}, per
// term its unit and normal/total ranges or normal answer; patients are built from it when present.
package com.evvara.terramedicum.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.random.Random

class Term(row: Int, r: Map<String, String>) {
    /** The app's _id for the row (its FactorTerm id). */
    val index = r["_id"]?.toIntOrNull() ?: row
    val code = r["code"].orEmpty()
    val type = r["termtype"].orEmpty()
    val factorCode = r["factorcode"].orEmpty()
    val loincCode = r["loinccode"].orEmpty()
    val cpt = r["cpt"]?.toDoubleOrNull() ?: 0.0
    /** md / fd: how common for men / women; "0" means never. */
    val md = r["md"].orEmpty()
    val fd = r["fd"].orEmpty()
    private val nameEn = r["name"].orEmpty()
    private val nameRu = r["name_ru"].orEmpty()
    /** Every name the term goes by, known-as names (';'-separated) included. */
    val names = (listOf(nameEn, nameRu) + (r["knownas"].orEmpty() + ";" + r["knownas_ru"].orEmpty()).split(';'))
        .map { it.trim() }.filter { it.length >= 3 }.distinct()

    fun name(lang: String) = if (lang == "ru" && nameRu.isNotEmpty()) nameRu else nameEn
}

class Diag(r: Map<String, String>) {
    val code = r["code"].orEmpty()
    val icd10 = r["icd10"].orEmpty()
    val icd10cm = r["icd10cm"].orEmpty()
    val icd11 = r["icd11"].orEmpty()
    private val nameEn = r["name"].orEmpty()
    private val nameRu = r["name_ru"].orEmpty()
    val words = listOf(nameEn, r["knownas"].orEmpty(), r["searchtext"].orEmpty()).joinToString(" ").lowercase()

    fun name(lang: String) = if (lang == "ru" && nameRu.isNotEmpty()) nameRu else nameEn.ifEmpty { code }
    /** "Name (ICD10)": the app takes the text between the brackets as the code. */
    fun label(lang: String) = "${name(lang)} (${icd10.ifEmpty { code }})"
    fun json(lang: String): JSONObject = JSONObject().put("code", code).put("ICD10", icd10)
        .put("ICD10CM", icd10cm).put("ICD11", icd11).put("text", name(lang))
    fun matches(code: String, icd: String) = code == this.code || (icd.isNotEmpty() && icd == icd10)
}

/**
 * The terms as the app uses them: termType 4 is an order whose tests are its fRefs children
 * (termType 1); a termType 2/3 term is a state a patient has (a result or a complaint), and the
 * app asks its factorCode term instead of it, so that test reveals it; without a factorCode the
 * state is asked (and told) as it is. A dictionary without termType 2/3 terms uses its termType 1
 * terms as the states.
 */
class Dictionary(val version: String, tables: Map<String, List<Map<String, String>>>, model: JSONObject? = null) {
    val terms = tables["terms"].orEmpty().mapIndexed { i, r -> Term(i + 1, r) }
    val diagnoses = tables["diagnoses"].orEmpty().map { Diag(it) }.filter { it.code.isNotEmpty() }.distinctBy { it.code }
    private val byCode = terms.groupBy { it.code }
    private val byLoinc = terms.filter { it.loincCode.isNotEmpty() }.groupBy { it.loincCode }

    /** The states a patient can have; none that never occurs in men or in women. */
    val findings = terms.filter { it.type == "2" || it.type == "3" }.ifEmpty { terms.filter { it.type == "1" } }
        .filter { it.code.isNotEmpty() && it.md != "0" && it.fd != "0" }.distinctBy { it.code }
    private val findingCodes = findings.map { it.code }.toSet()

    /** Children of an order, as loadOrderFactors joins them: fRefs.loincOrderCode -> terms(termType 1). */
    val children: Map<String, List<Term>> = tables["frefs"].orEmpty()
        .filter { it["hide"] != "1" && it["loincordercode"].orEmpty().isNotEmpty() }
        .groupBy { it["loincordercode"]!! }
        .mapValues { (_, refs) ->
            refs.mapNotNull { r -> r["factorcode"].orEmpty().let { c -> (byCode[c] ?: byLoinc[c])?.firstOrNull { it.type == "1" } } }.distinctBy { it.code }
        }.filterValues { it.isNotEmpty() }

    /** test code -> the orders that include it, cheapest first. */
    private val ordersOf: Map<String, List<Term>> = children.entries
        .flatMap { (order, kids) -> val t = term(order); if (t == null) emptyList() else kids.map { it.code to t } }
        .groupBy({ it.first }, { it.second }).mapValues { e -> e.value.distinctBy { it.code }.sortedBy { it.cpt } }

    private val profiles = HashMap<String, List<Term>>()
    private val modelTerms = model?.optJSONObject("terms") ?: JSONObject()
    private val modelDiags = model?.optJSONObject("diagnoses") ?: JSONObject()
    private val defaultAnswer = model?.optJSONObject("default_answer") ?: JSONObject()

    /** The model of a diagnosis (specialties, gender, age, complaint, findings), when the dictionary has one. */
    fun modelOf(d: Diag): JSONObject? = modelDiags.optJSONObject(d.code) ?: modelDiags.optJSONObject(d.icd10)
    private fun entries(d: Diag) = modelOf(d)?.optJSONArray("findings")?.objects().orEmpty()
    private fun isState(t: Term) = t.type == "2" || t.type == "3"

    fun term(code: String): Term? = byCode[code]?.let { l -> l.firstOrNull { it.type == "4" } ?: l.first() }
    fun diag(code: String) = diagnoses.firstOrNull { it.code == code || it.icd10 == code }
    fun isFinding(code: String) = code in findingCodes

    /** The question that reveals a state: its factorCode test, or the state itself. */
    fun testOf(f: Term) = f.factorCode.ifEmpty { f.code }
    /** A state asked as it is and not part of any order: something the patient tells. */
    fun told(f: Term) = testOf(f) == f.code && !ordersOf.containsKey(f.code)
    /** Codes a question reveals: itself and, for an order, its tests. */
    fun reveals(code: String): Set<String> = setOf(code) + children[code].orEmpty().map { it.code } + listOfNotNull(term(code)?.factorCode?.takeIf { it.isNotEmpty() })
    /** A test or order (not a state): what a case's examinations call an "order". */
    fun isTest(code: String) = code in tests
    val tests: Set<String> = children.keys + findings.map { it.factorCode }.filter { it.isNotEmpty() && term(it) != null }

    /**
     * The states a patient with this diagnosis shows, the same every time: states named in the
     * diagnosis' own texts first, then a seeded pick of two told and three tested ones, at most
     * one per test (so no test gives two answers).
     */
    fun findingsOf(d: Diag): List<Term> = profiles.getOrPut(d.code) {
        // The model's states: each entry's own term when it is a state, and the states it reveals.
        if (modelOf(d) != null) return@getOrPut entries(d).flatMap { e ->
            listOfNotNull(term(e.optString("term"))?.takeIf { isState(it) }) + e.optJSONArray("findings")?.strings().orEmpty().mapNotNull { term(it) }
        }.distinctBy { it.code }
        val rnd = Random(d.code.hashCode())
        val out = ArrayList<Term>()
        fun add(f: Term, max: Int) {
            val kind = told(f)
            if (out.count { told(it) == kind } < max && out.none { it.code == f.code || testOf(it) == testOf(f) }) out.add(f)
        }
        findings.filter { f ->
            f.names.map { it.lowercase() }.any { n -> d.words.contains(n) && Regex("\\b" + Regex.escape(n) + "\\b").containsMatchIn(d.words) }
        }.forEach { add(it, 2) }
        findings.shuffled(rnd).sortedBy { !told(it) }.forEach { add(it, if (told(it)) 2 else 3) }
        out
    }

    /**
     * What the patient tells at the start: the told states (or the first state when none is); with
     * a model, the states its complaint names (or the first told one).
     */
    fun complaintsOf(d: Diag): List<Term> {
        val f = findingsOf(d)
        val text = modelOf(d)?.optString("complaint").orEmpty()
        if (text.isEmpty()) return f.filter { told(it) }.ifEmpty { f.take(1) }
        return termsIn(text).map { it.first }.filter { it in f }.ifEmpty { f.filter { told(it) }.take(1) }
    }

    /** Tests the model gives a result for that reveal no state of their own (e.g. an ALT of 62). */
    fun resultsOf(d: Diag): List<Term> =
        entries(d).filter { it.optJSONArray("findings") == null }.mapNotNull { term(it.optString("term")) }.filter { !isState(it) }

    /**
     * What a question shows for a patient with this diagnosis, from the model (null without one):
     * the entry's value or answer, else the term's normal: the middle of its normal range, its
     * normal answer, or the default answer for its term type. A value outside the normal range or
     * an answer other than the normal one is abnormal. A state asked as it is answers as the entry
     * that reveals it.
     */
    fun modelAnswer(d: Diag, gender: String, code: String): JSONObject? {
        modelOf(d) ?: return null
        val e = entries(d).firstOrNull { it.optString("term") == code }
            ?: entries(d).firstOrNull { code in it.optJSONArray("findings")?.strings().orEmpty() }
        val t = modelTerms.optJSONObject(code) ?: JSONObject()
        val out = JSONObject().put("specificity_title", e?.optString("specificity").orEmpty())
        val normal = t.opt("normal").let { (it as? JSONObject)?.optJSONArray(gender) ?: it as? JSONArray }
        if (normal != null) {
            val (lo, hi) = normal.getDouble(0) to normal.getDouble(1)
            val places = normal.strings().maxOf { it.substringAfter('.', "").length }
            val v = e?.optDouble("value")?.takeIf { !it.isNaN() } ?: BigDecimal((lo + hi) / 2).setScale(places, RoundingMode.HALF_UP).toDouble()
            val total = t.optJSONArray("total")
            val unit = t.optString("unit")
            return out.put("answer", "${num(v)} $unit".trim()).put("is_normal", if (v in lo..hi) 1 else 0)
                .put("answer_data", JSONObject().put("type", unit).put("val_num", v).put("val_title", num(v))
                    .put("norm_min_num", lo).put("norm_min_title", num(lo)).put("norm_max_num", hi).put("norm_max_title", num(hi))
                    .put("total_min", minOf(total?.optDouble(0, lo) ?: lo, v)).put("total_max", maxOf(total?.optDouble(1, hi) ?: hi, v)))
        }
        val usual = t.optString("normal_answer").ifEmpty { defaultAnswer.optString(term(code)?.type.orEmpty()).ifEmpty { "Normal" } }
        val answer = e?.optString("answer").orEmpty().ifEmpty { e?.opt("value")?.let { num((it as Number).toDouble()) } ?: usual }
        return out.put("answer", answer).put("is_normal", if (answer == usual) 1 else 0)
    }

    private fun num(v: Double) = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

    /** Cheapest question that reveals a state: its test, an order including that test, or the state itself. */
    fun revealer(f: Term): Term =
        (listOfNotNull(term(testOf(f))) + ordersOf[testOf(f)].orEmpty()).minByOrNull { it.cpt } ?: f

    /** A FactorTerm JSON as the app reads it (Models/FactorTerm.kt). */
    fun termJson(t: Term, lang: String): JSONObject = JSONObject().put("id", t.index).put("code", t.code)
        .put("termType", t.type).put("name", t.name(lang)).put("text", t.name(lang))
        .put("factorCode", t.factorCode).put("loincCode", t.loincCode).put("cpt", t.cpt)

    /** state code -> the diagnoses whose patients show it */
    val diagsOf: Map<String, List<Diag>> by lazy {
        diagnoses.flatMap { dg -> findingsOf(dg).map { it.code to dg } }.groupBy({ it.first }, { it.second })
    }

    /** Diagnoses that explain known states, likeliest first: (diagnosis, risk %, specificity %). */
    fun rank(known: Set<String>): List<Triple<Diag, Double, Double>> =
        known.flatMap { diagsOf[it].orEmpty() }.distinct().map { dg ->
            val f = findingsOf(dg).map { it.code }
            val hit = f.count { it in known }
            Triple(dg, hit * 100.0 / f.size, hit * 100.0 / known.size)
        }.sortedWith(compareByDescending<Triple<Diag, Double, Double>> { it.second }.thenByDescending { it.third })

    /** A risk model as Models/RiskItem.kt reads it; its variant asks the states not known yet. */
    fun riskJson(r: Triple<Diag, Double, Double>, known: Set<String>, lang: String): JSONObject {
        val dg = r.first
        val ask = findingsOf(dg).filter { it.code !in known }.map { factorJson(it, lang, "?") }
        return JSONObject().put("name", dg.label(lang)).put("text", dg.label(lang)).put("code", dg.code)
            .put("risk", r.second).put("specificity", r.third)
            .put("life_threatening", if (dg.icd10.take(1).uppercase() in setOf("A", "C", "I", "J")) 60 else 15)
            .put("variants", JSONArray().put(JSONObject().put("questions", jsonArray(ask))))
    }

    /** A case finding as Models/Factor.kt reads it: a test ("order") or a state answered 1 / -1. */
    fun factorJson(t: Term, lang: String, answer: String = "1"): JSONObject {
        val order = isTest(t.code)
        return JSONObject().put("uid", t.code).put("code", t.code).put("type", if (order) "order" else "finding")
            .put("values_type", "").put("is_normal", if (order || answer != "1") 1 else 0).put("possible_values", JSONArray())
            .put("units", JSONArray()).put("unit", "").put("order_id", "").put("deleted", 0).put("answer_val", "")
            .put("mandatory", 0).put("prob", 0).put("answer", if (order) "" else answer).put("show_text", t.name(lang))
    }

    /** Body locations named by states ("Rash on arm" -> arm, "Chest pain" -> Chest), for placing case photos. */
    fun locations(codes: Collection<String>): JSONArray = jsonArray(codes.mapNotNull { term(it) }
        .map { it.name("en").let { n -> n.substringAfter(" on ", n.substringBefore(" pain", "")) }.trim() }.filter { it.isNotEmpty() }.distinct()
        .map { JSONObject().put("id", it.lowercase().replace(Regex("[^a-z0-9]+"), "_")).put("text", it) })

    /** Terms named in a free text (any of their names), as (term, offset, length), without overlaps. */
    fun termsIn(text: String): List<Triple<Term, Int, Int>> {
        val low = text.lowercase()
        val taken = BooleanArray(low.length)
        val out = ArrayList<Triple<Term, Int, Int>>()
        val named = terms.flatMap { t -> t.names.map { it.lowercase() to t } }.distinctBy { it.first }.sortedByDescending { it.first.length }
        for ((n, t) in named) {
            if (out.any { it.first.code == t.code }) continue
            var i = low.indexOf(n)
            while (i >= 0) {
                val end = i + n.length
                val word = (i == 0 || !low[i - 1].isLetterOrDigit()) && (end == low.length || !low[end].isLetterOrDigit())
                if (word && (i until end).none { taken[it] }) {
                    (i until end).forEach { taken[it] = true }
                    out.add(Triple(t, i, n.length))
                    break
                }
                i = low.indexOf(n, i + 1)
            }
        }
        return out.sortedBy { it.second }
    }

    companion object {
        private val SCHEMA = mapOf(
            "terms" to "_id,code,cpt,factorCode,factorID,fd,loincCode,md,name,name_RU,showName,termType,description,description_RU,knownas,knownas_RU,subFactorsCodes,subFactorsInfo",
            "frefs" to "_id,code,factorCode,fRefID,hide,loincOrderCode,name,name_RU",
            "diagnoses" to "_id,code,diagnosesID,iCD10,iCD10CM,iCD11,knownas,knownas_RU,name,name_RU,searchText,searchText_RU",
            "panels" to "_id,panelId,code,text,Level1,Level2,Level3,Level4,text_RU,Level1_RU,Level2_RU,Level3_RU,Level4_RU",
            "zipcodes" to "_id,code,text,text_RU,State"
        ).mapValues { e -> e.value.lowercase().split(',') }
        private val INSERT = Regex("""^\s*(?:INSERT|REPLACE)(?:\s+OR\s+\w+)?\s+INTO\s+[`"'\[]?(\w+)[`"'\]]?\s*(?:\(([^)]*)\))?\s*VALUES\s*""", RegexOption.IGNORE_CASE)

        val EMPTY = Dictionary("0", emptyMap())

        fun load(file: File): Dictionary {
            if (!file.isFile) {
                System.err.println("[server] no dictionary at ${file.absolutePath}: patients cannot be generated")
                return EMPTY
            }
            val tables = HashMap<String, MutableList<Map<String, String>>>()
            var version = "0"
            var model: JSONObject? = null
            file.useLines { lines ->
                for (line in lines) {
                    val json = runCatching { JSONObject(line) }.getOrNull() ?: continue
                    model = json.optJSONObject("model") ?: model
                    val result = json.optJSONObject("result") ?: continue
                    version = result.optString("check", version)
                    val changes = result.optJSONObject("changes") ?: continue
                    for (key in listOf("drop", "remove", "add", "replace")) {
                        val list = changes.optJSONArray(key) ?: continue
                        for (i in 0 until list.length()) parseInsert(list.optString(i), tables)
                    }
                }
            }
            val d = Dictionary(version, tables, model)
            System.err.println("[server] dictionary $version: ${d.terms.size} terms, ${d.children.size} orders, ${d.diagnoses.size} diagnoses" +
                if (model != null) ", a model for ${d.diagnoses.count { d.modelOf(it) != null }}" else "")
            return d
        }

        fun parseInsert(sql: String, tables: MutableMap<String, MutableList<Map<String, String>>>) {
            val m = INSERT.find(sql) ?: return
            val table = m.groupValues[1].lowercase()
            val cols = m.groupValues[2].split(',').map { it.trim().trim('`', '"', '\'', '[', ']').lowercase() }.filter { it.isNotEmpty() }
            var i = m.range.last + 1
            while (true) {
                while (i < sql.length && (sql[i].isWhitespace() || sql[i] == ',')) i++
                if (i >= sql.length || sql[i] != '(') return
                val values = ArrayList<String>()
                i = tuple(sql, i + 1, values)
                val schema = SCHEMA[table].orEmpty()
                val names = when {
                    cols.isNotEmpty() -> cols
                    values.size == schema.size -> schema
                    else -> schema.drop(1)
                }
                tables.getOrPut(table) { ArrayList() }.add(names.zip(values).toMap())
            }
        }

        /** Reads the values of one "( ... )" tuple starting after "(", returns the index after ")". */
        private fun tuple(s: String, start: Int, out: MutableList<String>): Int {
            var i = start
            while (i < s.length) {
                while (i < s.length && s[i].isWhitespace()) i++
                if (i >= s.length) break
                val c = s[i]
                if (c == '\'' || c == '"') {
                    val sb = StringBuilder()
                    i++
                    while (i < s.length) {
                        if (s[i] == c) {
                            if (i + 1 < s.length && s[i + 1] == c) { sb.append(c); i += 2; continue }
                            i++; break
                        }
                        sb.append(s[i++])
                    }
                    out.add(sb.toString())
                } else {
                    val b = i
                    while (i < s.length && s[i] != ',' && s[i] != ')') i++
                    val v = s.substring(b, i).trim()
                    out.add(if (v.equals("null", true)) "" else v)
                }
                while (i < s.length && s[i].isWhitespace()) i++
                if (i < s.length && s[i] == ',') { i++; continue }
                if (i < s.length && s[i] == ')') return i + 1
            }
            return i
        }
    }
}
