/*
 * Keeps the app's local SQLite dictionary of terms, factor links, diagnoses, panels and zip codes.
 * onCreate and onUpgrade define and rebuild the schema. addFactors applies server-sent SQL change
 * lists on a worker thread and reports back through the nested DBActionListener. The other methods
 * run lookups and searches whose cursor rows become FactorTerm, Diagnosis, PanelItem,
 * ImageOpinionFindingItem, JSON or plain string results. Many queries append
 * AppManager.prefs.selectedLanguages to column names such as name, knownas and description, so
 * that suffix must produce a column the schema defines: the base column or its _RU twin.
 */
package com.evvara.terramedicum.Utils

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.Models.ImageOpinionFindingItem
import com.evvara.terramedicum.Models.PanelItem

import org.json.JSONArray
import org.json.JSONObject

/**
 * One helper instance owns the database handle that every query method reaches through
 * writableDatabase. SQLiteOpenHelper creates the file on first access and calls onCreate, or calls
 * onUpgrade when DATABASE_VERSION is newer than the version stored in the file.
 */
class TerraDBOpenHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private val DATABASE_NAME = "terramedicum.db"
        /**
         * Raising this value makes existing installs run onUpgrade, which here drops the
         * dictionary tables and recreates them empty, so all rows must be delivered again through
         * addFactors.
         */
        private val DATABASE_VERSION = 1
    }

    /**
     * Runs on a fresh file and again from onUpgrade. Only structure is created here; rows arrive
     * later as SQL statements in the change lists applied by addFactorsBackground.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // terms holds every dictionary entry. termType values '1' to '4' are what the queries
        // below filter on, factorCode names another terms row by its code, and md and fd are the
        // per-gender columns that the searches sort on.
        db.execSQL("CREATE TABLE IF NOT EXISTS terms( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "code CHAR(255)," +
                "cpt FLOAT , " +
                "factorCode CHAR(255), " +
                "factorID CHAR(255), " +
                "fd INT, " +
                "loincCode CHAR(255), " +
                "md CHAR(255), " +
                "name CHAR(255), " +
                "name_RU CHAR(255), " +
                "showName CHAR(512)," +
                "termType CHAR(255)," +
                "description TEXT," +
                "description_RU TEXT," +
                "knownas CHAR(512)," +
                "knownas_RU CHAR(512)," +
                "subFactorsCodes TEXT," +
                "subFactorsInfo TEXT" +
                ")")

        // fRefs links a term code (factorCode) to an order code (loincOrderCode). A hide value of
        // '1' keeps the link out of loadOrderFactors.
        db.execSQL("CREATE TABLE IF NOT EXISTS fRefs( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,code CHAR(255),factorCode CHAR(512),fRefID CHAR(512)," +
                "hide CHAR(255),loincOrderCode CHAR(512),name CHAR(512),name_RU CHAR(512))")

        // Each diagnosis row carries several classification codes plus plain and _RU name, knownas
        // and searchText columns, which the diagnosis suggestion queries search.
        db.execSQL("CREATE TABLE IF NOT EXISTS diagnoses( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "code CHAR(255),diagnosesID CHAR(255),iCD10 CHAR(255),iCD10CM CHAR(255)," +
                "iCD11 CHAR(255),knownas CHAR(512),knownas_RU CHAR(512),name CHAR(512)," +
                "name_RU CHAR(512),searchText CHAR(512),searchText_RU CHAR(512))")

        // panels stores a tree path in Level1..Level4, plus _RU copies. getLevelPanels walks it
        // one level at a time and joins rows to terms by code and by text.
        db.execSQL("CREATE TABLE IF NOT EXISTS panels( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "panelId CHAR(255),code CHAR(255),text CHAR(512),Level1 CHAR(255)," +
                "Level2 CHAR(255),Level3 CHAR(255),Level4 CHAR(255)," +
                "text_RU CHAR(512),Level1_RU CHAR(255),Level2_RU CHAR(255)," +
                "Level3_RU CHAR(255),Level4_RU CHAR(255))")

        // zipCodes rows are read back only by getZipCodeInfoFromCode, which formats code, text and
        // State.
        db.execSQL("CREATE TABLE IF NOT EXISTS zipCodes( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "code CHAR(255)," +
                "text CHAR(512)," +
                "text_RU CHAR(512)," +
                "State CHAR(255)" +
                ")")


        // CREATE INDEX has no IF NOT EXISTS here, so each index must be absent when onCreate runs.
        // onUpgrade drops every one of them before calling it. The indexed columns are the ones
        // the lookups use in WHERE and JOIN clauses.
        db.execSQL("CREATE INDEX terms_code_inx ON terms (code);")
        db.execSQL("CREATE INDEX terms_factor_code_inx ON terms (factorCode);")
        db.execSQL("CREATE INDEX terms_loinc_code_inx ON terms (loincCode);")

        db.execSQL("CREATE INDEX fRefs_code_inx ON fRefs (code);")
        db.execSQL("CREATE INDEX fRefs_factor_code_inx ON fRefs (factorCode);")
        db.execSQL("CREATE INDEX fRefs_loinc_order_code_inx ON fRefs (loincOrderCode);")

        db.execSQL("CREATE INDEX panel_code_inx ON panels (code);")
        db.execSQL("CREATE INDEX zip_code_code_inx ON zipCodes (code);")
    }

    /**
     * Any version change wipes the dictionary instead of migrating it. Equal versions do nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS terms")
            db.execSQL("DROP TABLE IF EXISTS refs")
            db.execSQL("DROP TABLE IF EXISTS fRefs")
            db.execSQL("DROP TABLE IF EXISTS diagnoses")
            db.execSQL("DROP TABLE IF EXISTS panels")

            // Dropping a table already removes its indexes. The explicit drops also remove
            // zip_code_code_inx, whose zipCodes table is not in the drop list, so the index
            // creation in onCreate does not fail on a name that already exists.
            db.execSQL("DROP INDEX IF EXISTS terms_code_inx")
            db.execSQL("DROP INDEX IF EXISTS terms_factor_code_inx")
            db.execSQL("DROP INDEX IF EXISTS terms_loinc_code_inx")

            db.execSQL("DROP INDEX IF EXISTS fRefs_code_inx")
            db.execSQL("DROP INDEX IF EXISTS fRefs_factor_code_inx")
            db.execSQL("DROP INDEX IF EXISTS fRefs_loinc_order_code_inx")

            db.execSQL("DROP INDEX IF EXISTS panel_code_inx")
            db.execSQL("DROP INDEX IF EXISTS zip_code_code_inx")
            onCreate(db)
        }
    }

    /**
     * Returns at once and runs the update on a new plain Thread. Every DBActionListener callback
     * therefore fires off the main thread, and a listener that touches views must post back to the
     * main thread itself. Each call starts its own thread, so two calls run at the same time on
     * this helper.
     */
    fun addFactors(context: DBActionListener, result: JSONObject, withUpgrate: Boolean = false, newDicVersion: String) {
        Thread(Runnable {
            addFactorsBackground(
                    context, result, withUpgrate, newDicVersion
            )
        }).start()
    }

    /**
     * Reads every row matching the code and keeps the last row's iCD10, so duplicate codes resolve
     * to whichever row SQLite returns last. An unknown code yields "". A null iCD10 cell becomes
     * the text "null" through toString().
     */
    fun findDiagnoseIcd10ByCode(code: String): String {
        var icd10 = ""
        val db = this.writableDatabase
        db.rawQuery("SELECT * FROM diagnoses WHERE code = ?", arrayOf(code)).let {
            if (it.moveToFirst()) {
                do {
                    icd10 = it.getString(it.getColumnIndexOrThrow("iCD10")).toString()
                } while (it.moveToNext())
            }
        }
        return icd10
    }

    /**
     * Calls onUpgrade with the differing versions 0 and 1 only to force the drop-and-recreate
     * path, which leaves every table empty.
     */
    fun dropFull() {
        val db = this.writableDatabase
        onUpgrade(db, 0, 1)
    }

    /**
     * Can also be called directly on the caller's thread. Nothing is applied and no listener call
     * is made unless the response has changes and its req equals the stored dictionaryVersion,
     * meaning the changes were computed for the dictionary this device holds.
     */
    fun addFactorsBackground(context: DBActionListener, result: JSONObject, withUpgrate: Boolean = false, newDicVersion: String) {

        val db = this.writableDatabase
        var req: String = ""
        // getString throws a JSONException when req or check is missing, and that happens before
        // any statement runs.
        req = result.getString("req")
        val check = result.getString("check")
        var res = ""
        if (result.has("changes")) {
            if (req == AppManager.prefs.dictionaryVersion)
            {
                // Each change list holds raw SQL statements to run against the dictionary
                val changes = result.getJSONObject("changes")
                var dropList = JSONArray()
                var removeList = JSONArray()
                var addList = JSONArray()
                var replaceList = JSONArray()

                if (changes.has("drop")) {
                    dropList = changes.getJSONArray("drop")
                }
                if (changes.has("remove")) {
                    removeList = changes.getJSONArray("remove")
                }
                if (changes.has("add")) {
                    addList = changes.getJSONArray("add")
                }
                if (changes.has("replace")) {
                    replaceList = changes.getJSONArray("replace")
                }
                val length = dropList.length() + removeList.length() + addList.length() + replaceList.length()

                // Each statement reports an equal share of 75 progress units. For example, 3
                // drops, 5 adds and 2 replaces give a length of 10 and an el of 7.5, so the tenth
                // statement brings the total to 75. With no statements el is infinite, but no loop
                // runs and it is never reported.
                val total = 75.0;
                val el = total / length
                // The lists run in this order: drop, remove, add, replace. Statements in a later
                // list can therefore rely on the effects of earlier ones. Progress is reported
                // before each statement. A failing statement is swallowed and the remaining
                // statements and lists still run.
                for (t in 0 until dropList.length()) {
                    context.onProgressChanged(el)
                    try {
                        db.execSQL(dropList.getString(t))
                    } catch (e: Exception) {
                    }

                }
                for (t in 0 until removeList.length()) {
                    context.onProgressChanged(el)
                    try {
                        db.execSQL(removeList.getString(t))
                    } catch (e: Exception) {
                    }

                }
                for (t in 0 until addList.length()) {
                    context.onProgressChanged(el)
                    try {
                        db.execSQL(addList.getString(t))
                    } catch (e: Exception) {
                    }

                }
                for (t in 0 until replaceList.length()) {
                    context.onProgressChanged(el)
                    try {
                        db.execSQL(replaceList.getString(t))
                    } catch (e: Exception) {
                    }

                }
                // The stored version is replaced by check only when checkLastUpdate answers
                // "close". Starting from version "0", the listener is told newDicVersion.
                // Otherwise it receives the stored version, which may have just been set to check.
                if (AppManager.prefs.dictionaryVersion == "0") {

                    if (context.checkLastUpdate()=="close") {
                        AppManager.prefs.dictionaryVersion = check
                    }

                    res = context.onDbUpdated(newDicVersion)
                } else {
                    if (context.checkLastUpdate()=="close") {
                        AppManager.prefs.dictionaryVersion = check
                    }

                    res = context.onDbUpdated(AppManager.prefs.dictionaryVersion!!)

                }
            }
        }


        // The listener's answer decides whether the shared handle is closed. A later
        // writableDatabase access on this helper opens a new one.
        if (res == "close") {
            db.close()
        }
    }

    /**
     * Starts from empty-string defaults so callers always find every key. When several terms share
     * the code, the last row's values win and factors is reset to an empty array. text comes from
     * the language-suffixed name column. A null cell passed to put removes that key instead of
     * storing it.
     */
    fun getFactorOrder(code: String): JSONObject {
        val order = JSONObject()
        order.put("code", "")
        order.put("text", "")
        order.put("termType", "")
        order.put("factorCode", "")
        order.put("cpt", "")
        order.put("_id", "")
        order.put("factors", JSONArray())
        val db = this.writableDatabase
        val query = "SELECT * FROM terms WHERE code == ?"
        db.rawQuery(query, arrayOf(code)).let {
            // The cursor is closed only inside this branch, after the last row has been copied
            // into order.
            if (it != null && it is SQLiteCursor) {
                if (it.moveToFirst()) {

                    do {

                        order.put("code", it.getString(it.getColumnIndex("code")))
                        order.put("text", it.getString(it.getColumnIndex("name" + AppManager.prefs.selectedLanguages)))
                        order.put("termType", it.getString(it.getColumnIndex("termType")))
                        order.put("factorCode", it.getString(it.getColumnIndex("factorCode")))
                        order.put("cpt", it.getString(it.getColumnIndex("cpt")))
                        order.put("_id", it.getString(it.getColumnIndex("_id")))
                        order.put("factors", JSONArray())

                    } while (it.moveToNext())
                }
                it.close()
            }
        }
        return order
    }

    /**
     * Breadth-first walk over in-memory maps that needs no database. Each round looks up every
     * pending code in orders. When that order has a name, its name, code and cpt, and the size of
     * its loincs list, are written into _obj, and _obj is appended. The codes listed under the
     * same key in loincs become the next round's pending codes. For example, with code "A" and
     * loincs["A"] = [{code "B"}, {code "C"}], round one handles A and round two handles B and C.
     * The walk ends when a round yields no codes, so the loincs links must not form a cycle.
     */
    fun getOrderData(code: String, orders: JSONObject, loincs: JSONObject, _obj: JSONObject): ArrayList<JSONObject> {
        val _result = ArrayList<JSONObject>()
        if (orders.has(code)) {
            var arr1 = ArrayList<String>()
            arr1.add(code)

            while ((arr1 as ArrayList<String>).size > 0) {
                val _arr = ArrayList<String>()
                for (g in 0..(arr1 as ArrayList<String>).size - 1) {
                    if (orders.has(arr1[g])) {
                        val order = orders.get(arr1[g]) as JSONObject;
                        if (order.has("name")) {
                            _obj.put("group_text", order.getString("name"))
                            _obj.put("group_code", order.getString("code"))
                            _obj.put("price", order.getString("cpt"))
                            if (order.has("loincs")) {
                                _obj.put("finding_count", (order.get("loincs") as ArrayList<*>).size)
                            }

                            _result.add(_obj)
                        }
                    }
                    if (loincs.has(arr1[g])) {
                        // The values in loincs must be ArrayList instances of JSONObject, and the
                        // values in orders must be JSONObject instances; any other stored type
                        // makes these casts throw.
                        val arr = loincs.get(arr1[g]) as ArrayList<JSONObject>;
                        for (y in 0..arr.size - 1) {

                            if (arr[y].has("code")) {
                                _arr.add(arr[y].getString("code"))
                            }
                        }
                    }
                }
                arr1 = _arr
            }

        }

        return _result
    }

    /**
     * Returns type '1' terms linked to the order code through fRefs rows that are not hidden. The
     * same code is bound to all three placeholders. GROUP BY on the localized name collapses terms
     * sharing a name into one row, and the results come back in name order.
     */
    fun loadOrderFactors(code: String): ArrayList<FactorTerm> {
        val arr = ArrayList<FactorTerm>()
        val db = this.writableDatabase
        val query = "SELECT t._id, t.termType, t.code, t.name${AppManager.prefs.selectedLanguages}, t.factorCode, t.loincCode, t.cpt, t.description${AppManager.prefs.selectedLanguages} FROM terms t INNER JOIN fRefs ON t.termType = '1' AND fRefs.loincOrderCode = ? AND t.code = fRefs.factorCode AND fRefs.loincOrderCode = ? WHERE fRefs.loincOrderCode = ? and fRefs.hide != '1' GROUP BY t.name${AppManager.prefs.selectedLanguages} ORDER BY t.name${AppManager.prefs.selectedLanguages}";
        val cursor = db.rawQuery(query, arrayOf(code, code, code));
        if (cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val item = FactorTerm(cursor)
                    arr.add(item)

                } while (cursor.moveToNext())
            }
        }
        cursor.close()
        return arr
    }

    /**
     * Case-insensitive exact match on the localized name, done with SQLite LOWER, which by default
     * folds only ASCII letters. When several terms share the name, the last row is returned; null
     * means no match.
     */
    fun loadDiagnoseFactor(text: String): FactorTerm? {
        var item: FactorTerm? = null;
        val db = this.writableDatabase
        val query = "SELECT * FROM terms  WHERE LOWER(terms.name${AppManager.prefs.selectedLanguages}) = LOWER(?) ";
        val cursor = db.rawQuery(query, arrayOf(text));
        if (cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    item = FactorTerm(cursor);
                } while (cursor.moveToNext())
            }
        }
        cursor.close()

        return item
    }

    /**
     * Follows a chain: the term, then fRefs rows whose factorCode equals the term's loincCode,
     * then the order term named by loincOrderCode. It returns the order with the lowest cpt, or
     * null when any link in the chain is missing. getFactors is called on the result before it is
     * returned.
     */
    fun getHintedFactorTerm(code:String): FactorTerm? {
        var item: FactorTerm? = null;
        val db = this.writableDatabase
        val query =
            "SELECT orderTerm.* FROM terms" +
            " INNER JOIN fRefs on terms.loincCode = fRefs.factorCode" +
            " INNER JOIN terms as orderTerm on fRefs.loincOrderCode = orderTerm.code " +
            " WHERE terms.code = ? ORDER by orderTerm.cpt ASC LIMIT 1"
        val cursor = db.rawQuery(query, arrayOf(code));
        if (cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    item = FactorTerm(cursor);
                    item?.getFactors();
                } while (cursor.moveToNext())
            }
        }
        cursor.close()

        return item
    }

    /**
     * Returns an open cursor positioned before the first row. The caller must move and close it.
     */
    fun loadFactorByCode(code: String): Cursor {
        val db = this.writableDatabase
        val query = "SELECT * FROM terms WHERE code = ? AND termType = '1'";
        var c = db.rawQuery(query, arrayOf(code));
        return c
    }

    /**
     * Builds one placeholder per name, so three names give "?,?,?" with the names bound in the
     * same order. It returns the names of type '4' terms that match exactly, using the base name
     * column and not the language-suffixed one. An empty input skips the query, and empty names
     * read from the table are dropped.
     */
    fun getOrderByName(texts: ArrayList<String>): ArrayList<String> {
        val names = ArrayList<String>()
        if (texts.size > 0){

            val db = this.writableDatabase
            var str = ""
            val args = ArrayList<String>()
            for (i in 0..texts.size - 1) {
                if (str.length > 0) {
                    str += ","
                }

                str += "?"
                args.add(texts[i])
            }

            db.rawQuery("SELECT terms.* FROM  " +
                    "terms WHERE terms.name in ( $str ) and termtype = '4'", args.toTypedArray()).let { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("_id"))) {
                            var t = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                            if (t.length > 0) {
                                names.add(t)
                            }
                        }
                    } while (cursor.moveToNext())
                    cursor.close()
                }
            }
        }
        return names

    }

    /**
     * For each fRefs row whose factorCode is in codes, joins the order term named by
     * loincOrderCode. LEFT OUTER JOIN leaves the terms columns null when no order term exists, and
     * the _id null check drops those rows. An order linked from several codes appears once per
     * link.
     */
    fun getTermFRefsOrdersByCode(codes: ArrayList<String>, text: String): ArrayList<FactorTerm> {
        var list= ArrayList<FactorTerm>();
        if (codes.size > 0){
            val db = this.writableDatabase
            var str = ""
            val args = ArrayList<String>()
            for (i in 0..codes.size - 1) {
                if (str.length > 0) {
                    str += ","
                }

                str += "?"
                args.add(codes[i])
            }


            db.rawQuery("SELECT terms.* FROM fRefs LEFT OUTER JOIN terms on fRefs.loincOrderCode = terms.code WHERE fRefs.factorCode in ( $str)", args.toTypedArray()).let { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("_id"))) {
                               list.add (FactorTerm(cursor, text));
                        }
                    } while (cursor.moveToNext())
                    cursor.close()
                }
            }
        }
        return list
    }

    /**
     * Returns the last row whose code matches, built with the search text, or null when nothing
     * matches.
     */
    fun getTermByCode(code: String, text: String): FactorTerm? {
        var term:FactorTerm? = null
        val db = this.writableDatabase
        db.rawQuery("SELECT * from terms WHERE code = ?", arrayOf(code)).let { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("_id"))) {
                        term = FactorTerm(cursor, text)
                    }
                } while (cursor.moveToNext())
                cursor.close()
            }
        }
        return term
    }



    /**
     * Builds items for terms whose name contains text and whose code contains symptom, sign or
     * investigation. Results are ordered by the gender column, highest first, and capped at 50.
     * Any gender that lowercases to "male" selects md, and every other value selects fd. text goes
     * into the LIKE pattern unchanged, so % or _ inside it act as wildcards.
     */
    fun getImageFindingsTableCursor(text: String, gender: String) : ArrayList<ImageOpinionFindingItem> {
        var gnd = gender.toLowerCase()
        var gndr = if (gnd == "male") "md" else "fd"
        val db = this.writableDatabase
        var res = ArrayList<ImageOpinionFindingItem> ()

        var query = "SELECT * FROM terms WHERE name like  ?" +
                " and (code like \"%symptom%\" or  code like \"%sign%\" or  code like \"%investigation%\" ) ORDER by " +
                gndr + " DESC LIMIT 50"
        db.rawQuery(query, arrayOf("%" + text + "%")).let { cursor ->

            if (cursor.moveToFirst()) {
                do {
                    res.add (ImageOpinionFindingItem(cursor, text));
                } while (cursor.moveToNext())
                cursor.close()
            }
        }

        return res
    }

    fun getRootPanels(): ArrayList<PanelItem> {
        val db = this.writableDatabase
        // GROUP BY Level1 yields one row per distinct Level1 value, and SQLite picks which row
        // represents each group. Each PanelItem therefore stands for one top-level branch.
        val query = "SELECT * FROM panels  GROUP BY Level1"
        val cursor = db.rawQuery(query, null)
        var panels = ArrayList<PanelItem>()
        if (cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val panel = PanelItem(cursor)
                    panels.add(panel)

                } while (cursor.moveToNext())
            }
        }
        cursor.close()
        // Swap the second and fourth root panels, when there are four
        if (panels.size > 3) {
            // With five or more panels only indexes 1 and 3 trade places, and the rest keep the
            // order SQLite returned.
            var backUp = panels[1]
            panels[1] = panels[3]
            panels[3] = backUp
        }
        return panels
    }

    /**
     * JvmName renames the JVM getter, which would otherwise be getRootPanels() and clash with the
     * function above. Every read runs the query again.
     */
    val rootPanels: ArrayList<PanelItem>
        @JvmName("rootPanelsProperty") get() = getRootPanels()

    /**
     * Formats the last matching row as "code, text, State" using the unlocalized text column. An
     * empty code skips the query, and both that case and a missing code return "".
     */
    fun getZipCodeInfoFromCode(code: String): String {
        var result = ""
        if (code.length > 0) {
            val db = this.writableDatabase
            val query = "SELECT * FROM zipCodes where code=?"
            var cursor = db.rawQuery(query, arrayOf(code))

            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        val text = cursor.getString(cursor.getColumnIndexOrThrow("text"))
                        result = cursor.getString(cursor.getColumnIndexOrThrow("code")) +
                                ", " + text +
                                ", " + cursor.getString(cursor.getColumnIndexOrThrow("State"))
                    } while (cursor.moveToNext())
                }
            }
            cursor.close()
        }
        return result
    }

    /**
     * Builds one level of the panel tree under filter, where filter is the value of the parent
     * level's column. It first adds sub-panel entries, one per distinct non-empty value of the
     * current level, built with the level number. It then adds the terms attached to panels that
     * end at this level. currLevel must be 2 to 5, because level (currLevel - 1) has to be a real
     * column. SQLite matches the lowercase level1 to the Level1 column because column names are
     * case-insensitive.
     */
    fun getLevelPanels(filter: String, currLevel: Int): ArrayList<FactorTerm> {
        val ffPanelArr = ArrayList<FactorTerm>()
        AppManager.factorsPanelCache.containsKey(filter)
        val db = this.writableDatabase

        var cursor: Cursor

        if (currLevel != 5) {
            // With currLevel 2 and no suffix this reads "level1=? and level2 != '' GROUP By
            // level2". There is no Level5 column, so level 5 skips this sub-panel step.
            var queryLevels = "SELECT * FROM panels WHERE level" + (currLevel - 1).toString() + AppManager.prefs.selectedLanguages + "=? and level" + currLevel.toString() + AppManager.prefs.selectedLanguages + " != '' GROUP By level" + currLevel.toString() + AppManager.prefs.selectedLanguages
            cursor = db.rawQuery(queryLevels, arrayOf(filter))
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        val item = FactorTerm(cursor, "", "fd", currLevel)
                        ffPanelArr.add(item)

                    } while (cursor.moveToNext())
                }
            }
            cursor.close()
        }

        // terms.* is joined with the term its factorCode names. That term's columns are aliased
        // with a factor_ prefix so both rows fit in one cursor row without name clashes. A panel
        // row matches a term by code or loincCode and by identical localized text. Panels without
        // a matching term are dropped by termtype is NOT NULL. Below level 5 only panels whose
        // next level is empty count as leaves here.
        val query = if (currLevel != 5)
            "SELECT terms.*,factorTerm._id as factor__id,factorTerm.code as factor_code,factorTerm.cpt as factor_cpt,factorTerm.factorCode as factor_factorCode,factorTerm.factorID as factor_factorID,factorTerm.fd as factor_fd,factorTerm.loincCode as factor_loincCode,factorTerm.md as factor_md,factorTerm.name${AppManager.prefs.selectedLanguages} as factor_name${AppManager.prefs.selectedLanguages},factorTerm.showName as factor_showName,factorTerm.termType as factor_termType,factorTerm.description${AppManager.prefs.selectedLanguages} as factor_description${AppManager.prefs.selectedLanguages},factorTerm.subFactorsCodes as factor_subFactorsCodes,factorTerm.subFactorsInfo as factor_subFactorsInfo FROM panels LEFT OUTER JOIN terms on ((panels.code = terms.loinccode or panels.code = terms.code) AND panels.text${AppManager.prefs.selectedLanguages} = terms.name${AppManager.prefs.selectedLanguages}) LEFT OUTER JOIN terms as factorTerm on factorTerm.code = terms.factorcode WHERE panels.level" + (currLevel - 1).toString() + AppManager.prefs.selectedLanguages + "=? and panels.level" + currLevel.toString() + AppManager.prefs.selectedLanguages + " = '' and terms.termtype is NOT NULL ORDER by lower(terms.name  )"
        else
            "SELECT terms.*,factorTerm._id as factor__id,factorTerm.code as factor_code,factorTerm.cpt as factor_cpt,factorTerm.factorCode as factor_factorCode,factorTerm.factorID as factor_factorID,factorTerm.fd as factor_fd,factorTerm.loincCode as factor_loincCode,factorTerm.md as factor_md,factorTerm.name${AppManager.prefs.selectedLanguages} as factor_name${AppManager.prefs.selectedLanguages},factorTerm.showName as factor_showName,factorTerm.termType as factor_termType,factorTerm.description${AppManager.prefs.selectedLanguages} as factor_description${AppManager.prefs.selectedLanguages},factorTerm.subFactorsCodes as factor_subFactorsCodes,factorTerm.subFactorsInfo as factor_subFactorsInfo FROM panels LEFT OUTER JOIN terms on ((panels.code = terms.loinccode or panels.code = terms.code) AND panels.text${AppManager.prefs.selectedLanguages} = terms.name${AppManager.prefs.selectedLanguages}) LEFT OUTER JOIN terms as factorTerm on factorTerm.code = terms.factorcode WHERE panels.level" + (currLevel - 1).toString() + AppManager.prefs.selectedLanguages + "=? and terms.termtype is NOT NULL ORDER by lower(terms.name  )"

        cursor = db.rawQuery(query, arrayOf(filter))

        if (cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val item = FactorTerm(cursor)
                    ffPanelArr.add(item)

                } while (cursor.moveToNext())
            }
        }
        cursor.close()
        // The combined list replaces any earlier cache entry stored under the same filter key.
        AppManager.factorsPanelCache[filter] = ffPanelArr
        return ffPanelArr
    }

    fun loadFactorByCodeTerm(code:String):FactorTerm?{
        var factor: FactorTerm? = null
        val db = this.writableDatabase
        // Uses the same factor_ self-join as getLevelPanels but with the unsuffixed name and
        // description columns. The last matching row wins, and null means no match.
        var query = "SELECT terms.*,factorTerm._id as factor__id,factorTerm.code as factor_code,factorTerm.cpt as factor_cpt,factorTerm.factorCode as factor_factorCode,factorTerm.factorID as factor_factorID,factorTerm.fd as factor_fd,factorTerm.loincCode as factor_loincCode,factorTerm.md as factor_md,factorTerm.name as factor_name,factorTerm.showName as factor_showName,factorTerm.termType as factor_termType,factorTerm.description as factor_description,factorTerm.subFactorsCodes as factor_subFactorsCodes,factorTerm.subFactorsInfo as factor_subFactorsInfo FROM terms  LEFT OUTER JOIN terms as factorTerm on factorTerm.code = terms.factorcode WHERE terms.code = ? ";

        var c = db.rawQuery(query, arrayOf(code));

        if (c.moveToFirst()) {
            do {
                factor = FactorTerm(c, "")
            } while (c.moveToNext())
            c.close()
        }
        return factor
    }

    /**
     * Placeholders are joined with ", ", so two codes give "?, ?". The result order follows
     * SQLite, not the order of codes. Each row carries its factor term's columns under the factor_
     * aliases.
     */
    fun loadFactorsByCodesTerm(codes:ArrayList<String>):ArrayList<FactorTerm>{
        var ffArr = java.util.ArrayList<FactorTerm>()
        val db = this.writableDatabase
        var str = ""
        val args = ArrayList<String>()
        for (i in 0..codes.size - 1) {
            if (i != 0) {
                str += ", "
            }

            str += "?"
            args.add(codes[i])
        }

        var query = "SELECT terms.*,factorTerm._id as factor__id,factorTerm.code as factor_code,factorTerm.cpt as factor_cpt,factorTerm.factorCode as factor_factorCode,factorTerm.factorID as factor_factorID,factorTerm.fd as factor_fd,factorTerm.loincCode as factor_loincCode,factorTerm.md as factor_md,factorTerm.name as factor_name,factorTerm.showName as factor_showName,factorTerm.termType as factor_termType,factorTerm.description as factor_description,factorTerm.subFactorsCodes as factor_subFactorsCodes,factorTerm.subFactorsInfo as factor_subFactorsInfo FROM terms  LEFT OUTER JOIN terms as factorTerm on factorTerm.code = terms.factorcode WHERE terms.code in (" + str + ") ";

        var c = db.rawQuery(query, args.toTypedArray());

        if (c.moveToFirst()) {
            do {
                var factor = FactorTerm(c, "")
                ffArr.add(factor)
            } while (c.moveToNext())
            c.close()
        }
        return ffArr
    }

    /**
     * An empty text returns an empty list at once. Otherwise, in the default mode, three queries
     * run, each capped at 50 and ordered by the gender column cast to an integer. The first finds
     * exact matches on the localized name or knownas. The second finds fuzzy type '4' matches,
     * where every word appears in the name or every word appears in knownas. The third finds fuzzy
     * matches of other types by name. Each bucket is re-sorted by getSortVal, highest first, and
     * the buckets are concatenated in that order. The combined list is then deduplicated by code
     * using rules that depend on the term type.
     */
    fun getFactorsTableList(text: String, gender: String, mode: String = ""): ArrayList<FactorTerm> {
        var ffArr = ArrayList<FactorTerm>()
        if (text.length < 1) return ffArr
        var gnd = gender.toLowerCase()
        var gndr = if (gnd == "male") "md" else "fd"
        val db = this.writableDatabase
        // The split is on single spaces only, so a double space yields an empty word whose "%%"
        // pattern matches any name.
        var spl = text.trim().split(" ")

        var qstr = ""
        var knqstr = ""
        // LIKE patterns bound to the placeholders of qstr (and of knqstr, in the same order)
        val words = ArrayList<String>()

        // For example, "chest pain" with no language suffix gives qstr " terms.name LIKE ? AND
        // terms.name LIKE ? ", the matching knownas clause, and words ["%chest%", "%pain%"].
        for (i in 0..spl.size - 1) {
            if (qstr.length > 0) {
                qstr += " AND ";
                knqstr += " AND "
            }
            qstr += " terms.name${AppManager.prefs.selectedLanguages} LIKE  ? "
            knqstr += " terms.knownas${AppManager.prefs.selectedLanguages} LIKE  ? "
            words.add("%" + spl[i] + "%")
        }
        // Mode "1" limits the fuzzy search to termType "1" and uses the single-query branch below.
        // Any other non-empty mode uses that branch without the filter.
        if (mode == "1") {
            if (qstr.length > 0) {
                qstr += " AND "
            }
            qstr += " terms.termType =\"1\""
        }

        var factors2 = ArrayList<FactorTerm>()
        var factors3 = ArrayList<FactorTerm>()
        var error: Exception? = null;
        // Each query is wrapped separately, so a failing query only leaves its own bucket empty.
        // The caught exception is kept in error and not rethrown.
        if (mode == "") {

            try {
                var query = "SELECT terms.*,factorTerm._id as factor__id,factorTerm.code as factor_code,factorTerm.cpt as factor_cpt,factorTerm.factorCode as factor_factorCode,factorTerm.factorID as factor_factorID,factorTerm.fd as factor_fd,factorTerm.loincCode as factor_loincCode,factorTerm.md as factor_md,factorTerm.name${AppManager.prefs.selectedLanguages} as factor_name${AppManager.prefs.selectedLanguages},factorTerm.showName as factor_showName,factorTerm.termType as factor_termType,factorTerm.description${AppManager.prefs.selectedLanguages} as factor_description${AppManager.prefs.selectedLanguages},factorTerm.subFactorsCodes as factor_subFactorsCodes,factorTerm.subFactorsInfo as factor_subFactorsInfo FROM terms  LEFT OUTER JOIN terms as factorTerm on factorTerm.code = terms.factorcode WHERE  (LOWER(terms.name${AppManager.prefs.selectedLanguages}) = ? OR LOWER(terms.knownas${AppManager.prefs.selectedLanguages}) = ?) ORDER by CAST(terms.$gndr AS INTEGER) DESC LIMIT 50  ";
                // The text is lowercased in Kotlin and compared against LOWER() in SQL, so the
                // exact match ignores ASCII case.
                var cursor0 = db.rawQuery(query, arrayOf(text.toLowerCase(), text.toLowerCase()));
                if (cursor0.moveToFirst()) {
                    do {
                        var factor = FactorTerm(cursor0, text, gndr)
                        factors3.add(factor)
                    } while (cursor0.moveToNext())
                    cursor0.close()
                }
            } catch (e: Exception) {
                error = e
            }

            try {
                var query2 = "SELECT terms.*,factorTerm._id as factor__id,factorTerm.code as factor_code,factorTerm.cpt as factor_cpt,factorTerm.factorCode as factor_factorCode,factorTerm.factorID as factor_factorID,factorTerm.fd as factor_fd,factorTerm.loincCode as factor_loincCode,factorTerm.md as factor_md,factorTerm.name${AppManager.prefs.selectedLanguages} as factor_name${AppManager.prefs.selectedLanguages},factorTerm.showName as factor_showName,factorTerm.termType as factor_termType,factorTerm.description${AppManager.prefs.selectedLanguages} as factor_description${AppManager.prefs.selectedLanguages},factorTerm.subFactorsCodes as factor_subFactorsCodes,factorTerm.subFactorsInfo as factor_subFactorsInfo FROM terms  LEFT OUTER JOIN terms as factorTerm on factorTerm.code = terms.factorcode WHERE (" + qstr + " OR " + knqstr + ") AND terms.termtype = '4' AND LOWER(terms.name${AppManager.prefs.selectedLanguages}) != ? AND LOWER(terms.knownas${AppManager.prefs.selectedLanguages}) != ? ORDER by CAST(terms.$gndr AS INTEGER) DESC LIMIT 50  ";
                // Placeholders bind in text order: words for qstr, words again for knqstr, then
                // the lowercased text twice for the two != checks. Two words therefore give six
                // arguments. A null knownas makes its != test NULL, so such rows are left out.
                var cursor2 = db.rawQuery(query2, (words + words + listOf(text.toLowerCase(), text.toLowerCase())).toTypedArray())
                if (cursor2.moveToFirst()) {
                    do {
                        var factor = FactorTerm(cursor2, text, gndr)
                        factors2.add(factor)
                    } while (cursor2.moveToNext())
                    cursor2.close()
                }
            } catch (e: Exception) {
                error = e
            }

            try {
                var query3 = "SELECT terms.*,factorTerm._id as factor__id,factorTerm.code as factor_code,factorTerm.cpt as factor_cpt,factorTerm.factorCode as factor_factorCode,factorTerm.factorID as factor_factorID,factorTerm.fd as factor_fd,factorTerm.loincCode as factor_loincCode,factorTerm.md as factor_md,factorTerm.name${AppManager.prefs.selectedLanguages} as factor_name${AppManager.prefs.selectedLanguages},factorTerm.showName as factor_showName,factorTerm.termType as factor_termType,factorTerm.description${AppManager.prefs.selectedLanguages} as factor_description${AppManager.prefs.selectedLanguages},factorTerm.subFactorsCodes as factor_subFactorsCodes,factorTerm.subFactorsInfo as factor_subFactorsInfo FROM terms  LEFT OUTER JOIN terms as factorTerm on factorTerm.code = terms.factorcode WHERE $qstr AND terms.termtype != '4' AND  LOWER(terms.name${AppManager.prefs.selectedLanguages}) != ? AND  LOWER(terms.knownas${AppManager.prefs.selectedLanguages}) != ? ORDER by CAST(terms.$gndr AS INTEGER) DESC LIMIT 50  ";
                // query3 has a single copy of the word patterns, so two words give four arguments.
                // Matching here is by localized name only.
                var cursor3 = db.rawQuery(query3, (words + listOf(text.toLowerCase(), text.toLowerCase())).toTypedArray())
                if (cursor3.moveToFirst()) {
                    do {
                        var factor = FactorTerm(cursor3, text, gndr)
                        ffArr.add(factor)
                    } while (cursor3.moveToNext())
                    cursor3.close()
                }
            } catch (e: Exception) {
                error = e
            }


        } else {
            try {
                var query = "SELECT terms.*,factorTerm._id as factor__id,factorTerm.code as factor_code,factorTerm.cpt as factor_cpt,factorTerm.factorCode as factor_factorCode,factorTerm.factorID as factor_factorID,factorTerm.fd as factor_fd,factorTerm.loincCode as factor_loincCode,factorTerm.md as factor_md,factorTerm.name${AppManager.prefs.selectedLanguages} as factor_name${AppManager.prefs.selectedLanguages},factorTerm.showName as factor_showName,factorTerm.termType as factor_termType,factorTerm.description${AppManager.prefs.selectedLanguages} as factor_description${AppManager.prefs.selectedLanguages},factorTerm.subFactorsCodes as factor_subFactorsCodes,factorTerm.subFactorsInfo as factor_subFactorsInfo FROM terms  LEFT OUTER JOIN terms as factorTerm on factorTerm.code = terms.factorcode WHERE " + qstr + " ORDER by CAST(terms." + gndr + " AS INTEGER) DESC LIMIT 50  ";
                var cursor = db.rawQuery(query, words.toTypedArray());
                if (cursor.moveToFirst()) {
                    do {
                        var factor = FactorTerm(cursor, text, gndr)
                        ffArr.add(factor)
                    } while (cursor.moveToNext())
                    cursor.close()
                }
            } catch (e: Exception) {
                error = e
            }
        }



        // compareBy on the negated sort value orders each bucket by getSortVal from highest to
        // lowest. sortedWith is stable, so ties keep the SQL order.
        var sorteddArr1 = ffArr.sortedWith(compareBy<FactorTerm> {
            it.getSortVal() * -1f
        })
        var sorteddArr2 = factors2.sortedWith(compareBy<FactorTerm> {
            it.getSortVal() * -1f
        })
        var sorteddArr3 = factors3.sortedWith(compareBy<FactorTerm> {
            it.getSortVal() * -1f
        })
        val factors = ArrayList<FactorTerm>()
        // The order of the final list is fixed here: exact matches first, then type '4' hits, then
        // the remaining fuzzy hits.
        for (g in 0..sorteddArr3.size - 1) {
            factors.add(sorteddArr3[g])
        }
        for (g in 0..sorteddArr2.size - 1) {
            factors.add(sorteddArr2[g])
        }
        for (g in 0..sorteddArr1.size - 1) {
            factors.add(sorteddArr1[g])
        }
        var _factors = ArrayList<FactorTerm>()
        // Mode "1" skips deduplication. A result is copied while the list holds at most 50, so the
        // list stops at 51 entries.
        if (mode == "1") {

            for (g in 0..factors.size - 1) {
                if (_factors.size <= 50) {
                    _factors.add(factors[g])
                } else {
                    break
                }
            }
            return _factors
        }
        // added records the codes already emitted, so a term or parent order reached from several
        // results appears once. The size check runs once per result, so the parent orders added
        // for one result can take the list past 51.
        val added = JSONObject()
        for (g in 0..factors.size - 1) {
            if (_factors.size <= 50) {
                // A type '3' result is kept when its price is nonzero. Its parent orders follow
                // it, and each new parent's own parent orders follow that parent, covering two
                // levels.
                if (factors[g].type == "3") {
                    if (factors[g].price != 0f && !added.has(factors[g].code)) {
                        _factors.add(factors[g])
                        added.put(factors[g].code, true)


                    }
                    for (q in 0..factors[g].parentOrders.size - 1) {
                        if (!added.has(factors[g].parentOrders[q].code)) {
                            _factors.add(factors[g].parentOrders[q])
                            added.put(factors[g].parentOrders[q].code, true)
                            for (i in 0..factors[g].parentOrders[q].parentOrders.size - 1) {
                                if (!added.has(factors[g].parentOrders[q].parentOrders[i].code)) {
                                    _factors.add(factors[g].parentOrders[q].parentOrders[i])
                                    added.put(factors[g].parentOrders[q].parentOrders[i].code, true)
                                }

                            }

                        }
                    }
                } else if (factors[g].type == "4") {
                    // A type '4' result is marked as a found order before it is added. Only its
                    // direct parent orders follow it.
                    if (!added.has(factors[g].code)) {
                        factors[g].setIsFoundOrder(true)
                        _factors.add(factors[g])
                        added.put(factors[g].code, true)
                    }

                    for (q in 0..factors[g].parentOrders.size - 1) {
                        if (!added.has(factors[g].parentOrders[q].code)) {
                            _factors.add(factors[g].parentOrders[q])
                            added.put(factors[g].parentOrders[q].code, true)
                        }

                    }

                } else if (factors[g].type == "1") {
                    // A type '1' result needs a positive price to be listed itself. Its parent
                    // orders and their parents are added either way.
                    if (factors[g].price > 0) {
                        if (!added.has(factors[g].code)) {
                            _factors.add(factors[g])
                            added.put(factors[g].code, true)

                        }
                    }

                    for (q in 0..factors[g].parentOrders.size - 1) {
                        if (!added.has(factors[g].parentOrders[q].code)) {
                            _factors.add(factors[g].parentOrders[q])
                            added.put(factors[g].parentOrders[q].code, true)
                            for (i in 0..factors[g].parentOrders[q].parentOrders.size - 1) {
                                if (!added.has(factors[g].parentOrders[q].parentOrders[i].code)) {
                                    _factors.add(factors[g].parentOrders[q].parentOrders[i])
                                    added.put(factors[g].parentOrders[q].parentOrders[i].code, true)
                                }

                            }

                        }
                    }
                } else {
                    // Other types are shown through the term held in factorInfo. For example, a
                    // term "Fever" whose factor reads "Temperature" becomes "Temperature (Fever)".
                    // It then takes the factor's code and price and is listed only when that price
                    // is positive. The duplicate check uses the term's own code, while added
                    // records the factor's code. Parent orders inherit the combined text. A result
                    // without factorInfo is dropped.
                    val f = factors[g].factorInfo
                    if (f != null) {
                        if (f!!.showText.length > 0) {
                            factors[g].showText = f!!.showText + " (" + factors[g].showText + ")"
                        }
                        if (!added.has(factors[g].code)) {
                            factors[g].code = f!!.code
                            factors[g].setPrice(f!!.price.toString())
                            if (factors[g].price > 0) {
                                _factors.add(factors[g])
                                added.put(factors[g].code, true)
                            }
                            for (q in 0..factors[g].parentOrders.size - 1) {
                                if (!added.has(factors[g].parentOrders[q].code)) {
                                    factors[g].parentOrders[q].showText = factors[g].showText
                                    _factors.add(factors[g].parentOrders[q])
                                    added.put(factors[g].parentOrders[q].code, true)
                                    for (i in 0..factors[g].parentOrders[q].parentOrders.size - 1) {
                                        if (!added.has(factors[g].parentOrders[q].parentOrders[i].code)) {
                                            factors[g].parentOrders[q].parentOrders[i].showText = factors[g].showText
                                            _factors.add(factors[g].parentOrders[q].parentOrders[i])
                                            added.put(factors[g].parentOrders[q].parentOrders[i].code, true)
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                break
            }
        }
        val result = ArrayList<FactorTerm>()
        for (i in 0.._factors.size - 1) {
            result.add(_factors[i])
        }
        return result
    }

    /**
     * Returns an open cursor over every term whose unsuffixed name contains text. The caller must
     * close it.
     */
    fun getFactorsTableCursor(text: String): Cursor {
        var gender = AppManager.quiz.gender
        var gnd = gender.toLowerCase()
        val db = this.writableDatabase
        var query = "SELECT * FROM terms WHERE name like ? "
        var c = db.rawQuery(query, arrayOf("%" + text + "%"))

        return c
    }


    /**
     * The same substring pattern is bound to code, name and knownas. Rows are sorted by the
     * unlocalized name, and the caller must close the cursor.
     */
    fun getDiagnosesTableCursor(text: String): Cursor {
        val db = this.writableDatabase
        var query = "SELECT * FROM 'diagnoses' WHERE code like ? or name like ? or knownas like ?  ORDER BY name"
        val pattern = "%" + text + "%"
        var c = db.rawQuery(query, arrayOf(pattern, pattern, pattern))

        return c
    }

    /**
     * Reverses the "name (code)" display form. For example, "Asthma (A12)" has the last word
     * "(A12)", which gives the code "A12". The result is rebuilt as the localized name plus "
     * (A12)", or "" when no diagnosis has that code.
     */
    fun getDiagnoseByText(text: String): String {
        var titl = ""
        var arr = text.split(" ")
        // The code is the last word, wrapped in one character on each side
        var code = arr[arr.size - 1].substring(1 until arr[arr.size - 1].length - 1)
        val db = this.writableDatabase
        db.rawQuery("SELECT * FROM 'diagnoses' WHERE code=?", arrayOf(code)).let {
            if (it.moveToFirst()) {
                do {
                    val code = it.getString(it.getColumnIndex("code"))
                    titl = it.getString(it.getColumnIndex("name" + AppManager.prefs.selectedLanguages)) + " (" + code + ")"
                } while (it.moveToNext())
                it.close()
            }
        }
        return titl
    }

    /**
     * Combines three filters. Codes in arr are excluded, joined with and. The quiz's MCQ codes
     * restrict the rows to those codes, joined with or. A non-empty text must match the code,
     * localized name or localized knownas. For example, arr ["A","B"] and MCQ ["C"] give "(code !=
     * ? and code != ?) and (code = ?)" with the arguments A, B, C, followed by three copies of the
     * pattern when text is set.
     */
    fun suggestionDiagnoses(text: String, arr: ArrayList<String>): ArrayList<Diagnosis> {
        var result = ArrayList<Diagnosis>()
        val db = this.writableDatabase
        var sql = ""
        // Bound in order: excluded codes first, then MCQ codes
        val args = ArrayList<String>()
        if (arr.size > 0) for (i in 0..arr.size - 1) {
            if (i != 0) sql += " and "
            sql += "code != ?"
            args.add(arr[i])
        }
        val MCQList = AppManager.quiz.diagnoseMCQList
        var MCQStr = ""
        for (i in 0..MCQList.size - 1) {
            if (MCQStr.length > 0){
                MCQStr += " or "
            }
            MCQStr += "code = ?"
            args.add(MCQList[i])
        }
        // With exclusions but no MCQ codes, sql stays as the bare exclusion list. The text branch
        // still wraps it in parentheses.
        if (sql.length > 0 && MCQStr.length > 0) {
            sql = "(" + sql + ") and (" + MCQStr + ")"
        } else if (MCQStr.length > 0) {
            sql = MCQStr
        }
        var cursor: Cursor
        if (text.length > 0) {
            val pattern = "%" + text + "%"
            cursor = db.rawQuery("SELECT * FROM 'diagnoses' WHERE ${if (sql.length > 0) "(" + sql + ") and " else sql} (code like ? or name${AppManager.prefs.selectedLanguages} like ? or knownas${AppManager.prefs.selectedLanguages} like ?) ORDER BY name${AppManager.prefs.selectedLanguages}", (args + listOf(pattern, pattern, pattern)).toTypedArray())
        } else {
            if (sql.length == 0) {
                // With no filter and no text every diagnosis is returned, sorted by the
                // unlocalized name. The text branch sorts by the localized name instead.
                cursor = db.rawQuery("SELECT * FROM 'diagnoses'  ORDER BY name", null)
            } else {
                cursor = db.rawQuery("SELECT * FROM 'diagnoses' WHERE $sql  ORDER BY name", args.toTypedArray())
            }
        }

        cursor.let {
            if (it.moveToFirst()) {
                do {
                    val id = it.getString(it.getColumnIndex("_id"));
                    val code = it.getString(it.getColumnIndex("code"));
                    val iCD10 = it.getString(it.getColumnIndex("iCD10"));
                    val iCD10CM = it.getString(it.getColumnIndex("iCD10CM"));
                    val iCD11 = it.getString(it.getColumnIndex("iCD11"));
                    val name = it.getString(it.getColumnIndex("name" + AppManager.prefs.selectedLanguages));
                    val knownas = it.getString(it.getColumnIndex("knownas" + AppManager.prefs.selectedLanguages));
                    // Each row becomes a Diagnosis built from the localized name and knownas, with
                    // the three classification codes passed in constructor order.
                    var item = Diagnosis(id, code, iCD10, iCD10CM, iCD11, name, knownas)
                    result.add(item)
                } while (it.moveToNext())
                it.close()
            }
        }
        return result
    }

    /**
     * For each candidate word list, searches terms whose localized name contains every trimmed
     * word. Each row includes the localized name of the term its factorcode names. Results are
     * ordered by the gender column, highest first, and capped at 100. The result object is
     * overwritten for every candidate that returns rows, so it ends up holding the list, running
     * index and searched text of the last such candidate.
     */
    fun suggestExaminationsList(candidates: ArrayList<ArrayList<String>>, gender: String = "male"): JSONObject {
        var gnd = gender.toLowerCase()
        var gndr = if (gnd == "male") "md" else "fd"
        var result = JSONObject()

        val db = this.writableDatabase
        // Number of candidates that produced results so far
        var foundCount = 0
        for (q in 0..(candidates as ArrayList<java.util.ArrayList<String>>).size - 1) {
            var qstr = "SELECT terms.*,terms1.name"+AppManager.prefs.selectedLanguages+" as factorName FROM terms LEFT OUTER JOIN terms as terms1 ON(terms.factorcode = terms1.code) WHERE "
            var str = ""
            val args = ArrayList<String>()
            if ((candidates[q] as ArrayList<String>).size > 0) {
                for (i in 0..(candidates[q] as ArrayList<String>).size - 1) {
                    if (i != 0) {
                        qstr += " AND "
                        str += " "
                    }
                    qstr += "terms.name"+AppManager.prefs.selectedLanguages+" LIKE ?"
                    args.add("%" + (candidates[q] as java.util.ArrayList<String>)[i].trim() + "%")
                    // str joins the untrimmed words with spaces, so the candidate ["chest","pain"]
                    // gives str "chest pain" and the arguments "%chest%" and "%pain%". str is what
                    // the direct-call test and the ranking compare against.
                    str += (candidates[q] as java.util.ArrayList<String>)[i].toString()
                }
            }
            val query = qstr + " ORDER by " + gndr + " DESC LIMIT 100"

            var cursor = db.rawQuery(query, args.toTypedArray())

            val _mainArr = ArrayList<JSONObject>()
            var isDirectCall = false;
            if (cursor.moveToFirst()) {
                do {
                    val factorName = cursor.getString(cursor.getColumnIndex("factorName"))
                    val _name = cursor.getString(cursor.getColumnIndex("name"))
                    val _type = cursor.getString(cursor.getColumnIndex("termType"))

                    var _item = JSONObject()
                    _item.put("name", _name)
                    _item.put("factorName", factorName)
                    _item.put("showName", _name)
                    _item.put("termType", _type)
                    // Type '2' rows show as "factorName(name)". Once a type '1' row whose name
                    // equals str, ignoring case, has been seen, later type '2' rows are skipped.
                    // The filter below also removes the earlier ones.
                    if (_type == "2") {
                        if (!isDirectCall) {
                            if (factorName != "null") _item.put("showName", factorName + "(" + _name + ")")
                            _mainArr.add(_item)
                        }
                    } else {
                        if (_type == "1") if (str.toLowerCase() == _name.toLowerCase()) {
                            isDirectCall = true
                        }
                        _mainArr.add(_item)
                    }

                } while (cursor.moveToNext())
                cursor.close()

                if (_mainArr.size == 0) return result
                var filteredArr = ArrayList<JSONObject>()
                for (i in 0.._mainArr.size - 1) {
                    if (!(isDirectCall && _mainArr[i].getString("termType") == "2")) filteredArr.add(_mainArr.get(i))
                }
                // The ranking score is the length of str divided by the name's length, plus one
                // for each search word that starts some word of the name; startsWith is
                // case-sensitive. For example, searching "chest pain" (10 characters) scores
                // "chest pain" as 1 + 2 = 3 and "chest pain syndrome" as about 0.53 + 2 = 2.53.
                // Returning -d sorts the higher scores first.
                var cnt = str.length
                var spl = str.split(" ")
                if (filteredArr.size > 1) {
                    filteredArr.sortWith(compareBy<JSONObject> {
                        var d = (cnt.toFloat() / it.getString("name").length)
                        var dd = it.getString("name")
                        var ddd = dd.split(" ")
                        for (i in 0..spl.size - 1) {
                            for (g in 0..ddd.size - 1) {
                                if (ddd[g].startsWith(spl[i])) {
                                    d++
                                    break
                                }
                            }
                        }
                        -d // descending
                    })
                }
                result.put("list", filteredArr)
                // index counts the candidates that produced rows, so it is 1-based and can be
                // lower than the position of the candidate in candidates.
                foundCount++
                result.put("index", foundCount)
                result.put("searched_text", str)
            }

        }


        return result
    }

    fun loadSuggestExaminations(searchCandidates: ArrayList<String>) {

    }

    /**
     * Callbacks for addFactorsBackground, all called on the thread that runs it. onProgressChanged
     * receives each statement's share of 75. checkLastUpdate returning "close" lets the stored
     * dictionary version advance to check. onDbUpdated returning "close" makes the helper close
     * its database handle.
     */
    interface DBActionListener {
        fun onDbUpdated(newDicVersion: String): String
        fun checkLastUpdate(): String
        fun onProgressChanged(progress: Double)
    }
}
