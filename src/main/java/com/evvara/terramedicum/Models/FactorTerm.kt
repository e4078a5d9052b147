/*
 * Builds one selectable term, either an order or a factor, from one of four sources: a database
 * cursor row, a code looked up in the database, a JSON object, or a title and count for a header
 * row. When a search filter is given, the cursor and JSON constructors score the term into a sort
 * value. They also wrap matched filter words in <b> tags in the display text, falling back to a
 * matching description segment when the name itself does not match. Nested terms arrive as JSON
 * arrays and become either child factors or, through addParentOrder, parent orders that copy this
 * term's display text at the moment they are added. getJSONFactor writes the term and its factors
 * back to JSON in a shape the JSON constructor reads again, and getFactors loads child factors
 * from the database when none came in with the JSON.
 */
package com.evvara.terramedicum.Models

import android.database.Cursor

import com.evvara.terramedicum.AppManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FactorTerm {
	/**
	 * Stays -1 when no id is read; getId then reports 99999999 instead.
	 */
	private var id = -1
	@JvmField var type = ""
	private var knownas = ""
	/**
	 * The property accessors are renamed because the class also declares getCode() and setCode(),
	 * which would otherwise have the same JVM signatures.
	 */
	var code = ""
		@JvmName("codeProperty") get
		@JvmName("codeProperty") set
	@JvmField var text = ""
	private var showtext = ""
	@JvmField var factorCode = ""
	@JvmField var specificityTitle = ""
	private var loincCode = ""
	private var cpt = ""
	private var factors : ArrayList<FactorTerm> = ArrayList()
	@JvmField var parentOrders : ArrayList<FactorTerm> = ArrayList()
	private var description = ""
	/**
	 * Defaults to 1 and is changed only by a non-empty is_normal value in the JSON constructor or
	 * by direct field access.
	 */
	@JvmField var isNormal = 1
	@JvmField var answer = ""
	/**
	 * Cleared when the source has no description; getShowDescription uses it to choose between
	 * description and text.
	 */
	private var isOrder = true
	/**
	 * Kept so setIsFoundOrder(true) can redo the highlighting after showtext has been overwritten.
	 */
	private var filterStr = ""
	@JvmField var title = ""
	@JvmField var isTitle : Boolean = false
	private var titleCount : Int = 0
	@JvmField var panelInfo : PanelItem? = null
	@JvmField var isSimplePanel = false
	@JvmField var factorInfo : FactorTerm? = null
	@JvmField var answerData : FactorAnswerDataItem? = null
	@JvmField var findingsCount = 0
	private var isFoundOrder = false
	/**
	 * Built only when a filter is given, from whole points for word matches plus small fractional
	 * terms.
	 */
	private var sort = 0f
	/**
	 * True once the JSON constructor found a non-empty factors value, even an empty array;
	 * getFactors then keeps the JSON-built list instead of querying the database.
	 */
	private var factorsLoaded = false
	private var isEmpty = false

	constructor()

	/**
	 * A panelSimpleLevel other than -1 makes the row a simple panel: only panelInfo is built and
	 * every other field keeps its default. Localised columns are read by appending
	 * AppManager.prefs.selectedLanguages to the base column name.
	 */
	constructor(cursor: Cursor, filter: String = "", sortKey : String = "fd", panelSimpleLevel : Int = -1) {

		if (panelSimpleLevel != -1) {
			panelInfo = PanelItem(cursor, panelSimpleLevel)
			isSimplePanel = true
			return
		}

		filterStr = filter

		id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))

		type = cursor.getString(cursor.getColumnIndexOrThrow("termType"))

		// knownas is read only when that column is present in the cursor.
		if (cursor.getColumnIndex("knownas") != -1)
			knownas = cursor.getString(cursor.getColumnIndexOrThrow("knownas" + AppManager.prefs.selectedLanguages))
		code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
		text = cursor.getString(cursor.getColumnIndexOrThrow("name" + AppManager.prefs.selectedLanguages))
		showtext = text
		factorCode = cursor.getString(cursor.getColumnIndexOrThrow("factorCode"))
		loincCode = cursor.getString(cursor.getColumnIndexOrThrow("loincCode"))
		// cpt is tested as a string, so a null or empty price leaves cpt empty, which getPrice
		// turns into 0; otherwise the number is rounded through roundOffDecimal and kept as text.
		if (cursor.getString(cursor.getColumnIndexOrThrow("cpt")) != null && cursor.getString(cursor.getColumnIndexOrThrow("cpt")).count() > 0) {
			cpt = AppManager.instance?.roundOffDecimal(cursor.getDouble(cursor.getColumnIndexOrThrow("cpt"))).toString()
		}

		// A joined factor row is detected by a non-empty factor__id; its factor_-prefixed columns
		// are copied into a JSON object under the JSON constructor's keys, so factorInfo is built
		// by the same path as JSON input.
		if (cursor.getColumnIndex("factor__id") != -1 && cursor.getString(cursor.getColumnIndexOrThrow("factor__id")) != null && cursor.getString(cursor.getColumnIndexOrThrow("factor__id")).count() > 0) {
			val factorNode = JSONObject()
			factorNode.put("_id", cursor.getString(cursor.getColumnIndexOrThrow("factor__id")))
			factorNode.put("code", cursor.getString(cursor.getColumnIndexOrThrow("factor_code")))
			factorNode.put("cpt", cursor.getString(cursor.getColumnIndexOrThrow("factor_cpt")))
			factorNode.put("factorCode", cursor.getString(cursor.getColumnIndexOrThrow("factor_factorCode")))
			factorNode.put("factorID", cursor.getString(cursor.getColumnIndexOrThrow("factor_factorID")))
			factorNode.put("fd", cursor.getString(cursor.getColumnIndexOrThrow("factor_fd")))
			factorNode.put("loincCode", cursor.getString(cursor.getColumnIndexOrThrow("factor_loincCode")))
			factorNode.put("md", cursor.getString(cursor.getColumnIndexOrThrow("factor_md")))
			factorNode.put("name", cursor.getString(cursor.getColumnIndexOrThrow("factor_name" + AppManager.prefs.selectedLanguages)))
			factorNode.put("showName", cursor.getString(cursor.getColumnIndexOrThrow("factor_showName")))
			factorNode.put("termType", cursor.getString(cursor.getColumnIndexOrThrow("factor_termType")))
			factorNode.put("description", cursor.getString(cursor.getColumnIndexOrThrow("factor_description" + AppManager.prefs.selectedLanguages)))
			factorNode.put("subFactorsCodes", cursor.getString(cursor.getColumnIndexOrThrow("factor_subFactorsCodes")))
			factorNode.put("subFactorsInfo", cursor.getString(cursor.getColumnIndexOrThrow("factor_subFactorsInfo")))

			// These subfactors are attached to this term, not to factorInfo, and because they are
			// added before the filter highlighting runs, they copy the unhighlighted showtext.
			if (cursor.getColumnIndex("factor_subFactorsInfo") != -1 && cursor.getString(cursor.getColumnIndexOrThrow("factor_subFactorsInfo")) != null && cursor.getString(cursor.getColumnIndexOrThrow("factor_subFactorsInfo")).count() > 0) {

				val subfactorsInfoStr = cursor.getString(cursor.getColumnIndexOrThrow("factor_subFactorsInfo"))
				val subfactors = JSONArray(subfactorsInfoStr)
				var i = 0
				while (i < subfactors.length()) {
					val item = subfactors.get(i) as JSONObject
					val subfactorItem = FactorTerm(item, filter, sortKey)
					addParentOrder(subfactorItem)
					i++
				}
			}

			factorInfo = FactorTerm(factorNode, filter, sortKey)
		}

		// A null description column marks the term as not an order; a non-null one, even empty,
		// keeps isOrder true.
		if (cursor.getString(cursor.getColumnIndexOrThrow("description" + AppManager.prefs.selectedLanguages)) != null) {
			description = cursor.getString(cursor.getColumnIndexOrThrow("description" + AppManager.prefs.selectedLanguages))
			if (description == null) description = ""
			if (description.count() > 0) {
				// Segments are split on '|' and every segment without ^HIDE^ (any case) counts as
				// a finding, so 'a|b^HIDE^|c' gives findingsCount 2.
				val descs = description.split("|")
				findingsCount = 0
				for (i in descs.indices) {
					if (!descs[i].contains("^HIDE^", true)) findingsCount++
				}

				// If the name does not contain the filter, showtext becomes the first description
				// segment that does, with ^HIDE^ removed; otherwise the term is flagged as found.
				// An empty filter is contained in any string, so it always takes the found branch.
				if (!showtext.contains(filter, true)) {
					for (i in descs.indices) {
						var desctxt = descs[i]
						if (desctxt.contains("^HIDE^", true)) desctxt = descs[i].replace("^HIDE^", "", true)

						if (desctxt.contains(filter, true)) {
							showtext = desctxt
							break
						}
					}
				} else isFoundOrder = true
			}
		} else isOrder = false

		// Scoring and highlighting run only for a non-empty filter; with an empty one, sort stays
		// 0 and showtext is left as set above.
		if (filter.count() > 0) {
			val filterWords = filter.trim().split(" ")
			val textWords = text.trim().split(" ")

			if (type == "4") {
			}

			// The sortKey column and the filter-to-name length ratio add small weighted fractions:
			// a sortKey value of 50 adds 0.005, and a 3-letter filter against a 10-letter name
			// adds 0.000003.
			sort += (cursor.getFloat(cursor.getColumnIndexOrThrow(sortKey)) * 0.0001f)
			sort += (((filter.trim().count().toFloat() / text.trim().count()) * 0.00001f))

			for (i in filterWords.indices) {
				for (j in textWords.indices) {
					// Each name word that starts with a filter word (any case) earns 1, another 1
					// if it is the whole word, and 1 more at position 0 or 0.01 per position
					// after. For name 'Heart rate', filter 'rate' scores 1+1+0.01 = 2.01 and
					// filter 'hea' scores 1+0+1 = 2.
					if (textWords[j].startsWith(filterWords[i], true)) {
						sort += 1f

						if (textWords[j].count() == filterWords[i].count()) sort += 1f
						if (j == 0) sort += 1f
						else sort += (j * 0.01f)
					}
				}

				if (filterWords[i].isNotEmpty() && showtext.indexOf(filterWords[i], 0, true) >= 0) {
					val words = filterWords[i].split(" ")
					for (z in words.indices) {
						// Wrap each match in <b> tags, skipping matches right after '<' or '/'
						var index = showtext.indexOf(words[z], 0, true)
						while (index >= 0) {
							if (index != 0) {
								// Without this guard, a later filter word such as 'b' would match
								// inside tags inserted for an earlier word: in '<b>Heart</b> beat'
								// the 'b' after '<' and the one after '/' are skipped, so only
								// 'beat' is wrapped.
								if (index == 0 || showtext.substring(index - 1, index) == "<" || showtext.substring(index - 1, index) == "/") {
									index = showtext.indexOf(words[z], index + words[z].count(), true)
									continue
								}
							}
							// The matched text is taken from showtext itself, so its original
							// letter case is kept inside the tags.
							showtext = showtext.replaceRange(index, index + words[z].count(), "<b>" + showtext.substring(index, index + words[z].count()) + "</b>")
							// The inserted "<b>" and "</b>" add 7 characters, so the next search
							// starts one character past the closing tag. Later matches are found
							// ignoring case.
							index = showtext.indexOf(words[z], index + words[z].count() + 8, true)
						}
					}
				}
			}
		}

		// Attached after highlighting, so these parent orders copy the bolded showtext through
		// addParentOrder.
		if (cursor.getColumnIndex("subFactorsInfo") != -1 && cursor.getString(cursor.getColumnIndexOrThrow("subFactorsInfo")) != null && cursor.getString(cursor.getColumnIndexOrThrow("subFactorsInfo")).count() > 0) {

			val subfactorsInfoStr = cursor.getString(cursor.getColumnIndexOrThrow("subFactorsInfo"))
			val subfactors = JSONArray(subfactorsInfoStr)
			var i = 0
			while (i < subfactors.length()) {
				val item = subfactors.get(i) as JSONObject
				val subfactorItem = FactorTerm(item, filter, sortKey)
				addParentOrder(subfactorItem)
				i++
			}
		}
	}

	/**
	 * Looks the code up in the database; an empty code or no matching row leaves id at -1 and all
	 * other fields at their defaults. Unlike the cursor constructor, it reads the name column
	 * without the language suffix and reads no description, so isOrder stays true.
	 */
	constructor(factorCode : String) {
		id = -1

		if (factorCode != "") {
			val cursor = AppManager.dbmanager.loadFactorByCode(factorCode)
			cursor.moveToFirst()
			if (cursor.count > 0) {
				id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
				type = cursor.getString(cursor.getColumnIndexOrThrow("termType"))
				code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
				text = cursor.getString(cursor.getColumnIndexOrThrow("name"))
				showtext = text
				this.factorCode = cursor.getString(cursor.getColumnIndexOrThrow("factorCode"))
				loincCode = cursor.getString(cursor.getColumnIndexOrThrow("loincCode"))
				if (cursor.getString(cursor.getColumnIndexOrThrow("cpt")) != null && cursor.getString(cursor.getColumnIndexOrThrow("cpt")).count() > 0) cpt = AppManager.instance?.roundOffDecimal(cursor.getDouble(cursor.getColumnIndexOrThrow("cpt"))).toString()
			}
			cursor.close()
		}
	}

	/**
	 * Missing keys leave the defaults in place. sortKey is only passed on to nested terms here, so
	 * JSON terms get no sortKey or length-ratio fractions in their sort value.
	 */
	constructor(factorJSON: JSONObject, filter: String = "", sortKey : String = "fd") {
		filterStr = filter
		if (factorJSON.has("termType")) {
			type = factorJSON.getString("termType")
		}

		if (factorJSON.has("code")) {
			code = factorJSON.getString("code")
		}
		if (factorJSON.has("text")) {
			text = factorJSON.getString("text")
		}

		// When both keys exist, name wins over text; getJSONFactor writes the same value to both.
		if (factorJSON.has("name")) {
			text = factorJSON.getString("name")
		}
		if (factorJSON.has("specificity_title")) specificityTitle = factorJSON.getString("specificity_title")

		showtext = text

		if (factorJSON.has("factorCode")) {
			factorCode = factorJSON.getString("factorCode")
		}
		if (factorJSON.has("loincCode")) {
			loincCode = factorJSON.getString("loincCode")
		}
		// Only a non-empty cpt string is parsed; org.json's getDouble also accepts the numeric
		// string that getJSONFactor writes.
		if (factorJSON.has("cpt") && factorJSON.getString("cpt").count() > 0) {
			cpt = AppManager.instance?.roundOffDecimal(factorJSON.getDouble("cpt")).toString()
		}
		// An empty is_normal, which getJSONFactor writes for terms with factors, leaves isNormal
		// at 1.
		if (factorJSON.has("is_normal") && factorJSON.getString("is_normal").count() > 0) {
			isNormal = factorJSON.getInt("is_normal")
		}
		if (factorJSON.has("answer")) {
			answer = factorJSON.getString("answer")
		}

		// A length above 2 skips an empty object '{}', so answerData is built only when the object
		// has content.
		if (factorJSON.has("answer_data") && factorJSON.getString("answer_data").count() > 2) {
			if (code == "measure___ph#44##32#arterial#32#blood") {

			}
			val answerJSONObj = factorJSON.getJSONObject("answer_data")
			answerData = FactorAnswerDataItem(answerJSONObj)
		}

		factors = ArrayList()
		// Any non-empty factors value, including '[]', marks the factors as loaded, so getFactors
		// will not query the database for this term.
		if (factorJSON.has("factors") && factorJSON.getString("factors").count() > 0) {
			val factorsJSON = factorJSON.getJSONArray("factors")
			factorsLoaded = true;
			if (factorsJSON.length() > 0) {
				var i = 0
				while (i < factorsJSON.length()) {
					val jobject = factorsJSON.getJSONObject(i)
					// Each child's text (or, failing that, name) has ' on ' plus this term's text
					// removed case-insensitively before the child is built; put changes the same
					// object getJSONObject(i) returns, so the child sees the shortened value. For
					// parent 'Heart rate', 'Rhythm on heart rate' becomes 'Rhythm'. Children get
					// no filter, and entries with neither usable key are dropped.
					if (jobject.has("text") && (jobject.getString("text") != "null") && (jobject.getString("text").count()) > 0) {
						jobject.put("text", jobject.getString("text").replace(" on " + text, "", true))
						factors.add(FactorTerm(factorsJSON.getJSONObject(i)))
					}
					else
					if (jobject.has("name") && (jobject.getString("name") != "null")) {
						jobject.put("name", jobject.getString("name").replace(" on " + text, "", true))
						factors.add(FactorTerm(factorsJSON.getJSONObject(i)))
					}
					i++
				}
			}
		}

		// Same description handling as the cursor constructor, except that an f_c value replaces
		// the counted findings.
		if (factorJSON.has("description")) {
			description = factorJSON.getString("description")

			if (description == null) description = ""
			if (description.count() > 0) {
				val descs = description.split("|")
				findingsCount = 0
				for (i in descs.indices) {
					if (!descs[i].contains("^HIDE^", true)) findingsCount++
				}

				if (factorJSON.has("f_c")) {
					findingsCount = factorJSON.getInt("f_c")
				}

				if (!showtext.contains(filter, true)) {
					for (i in descs.indices) {
						var desctxt = descs[i]
						if (desctxt.contains("^HIDE^", true)) desctxt = descs[i].replace("^HIDE^", "", true)

						if (desctxt.contains(filter, true)) {
							showtext = desctxt
							break
						}
					}
				} else isFoundOrder = true;
			}
		} else isOrder = false

		if (showtext == text) {
		}

		// Same word scoring and highlighting as the cursor constructor, without the fractional
		// sortKey and length terms.
		if (filter.count() > 0) {
			val filterWords = filter.trim().split(" ")
			val textWords = text.trim().split(" ")

			if (type == "4") {
			}

			for (i in filterWords.indices) {
				for (j in textWords.indices) {
					if (textWords[j].startsWith(filterWords[i], true)) {
						sort += 1f

						if (textWords[j].count() == filterWords[i].count()) sort += 1f
						if (j == 0) sort += 1f
						else sort += (j * 0.01f)
					}
				}

				if (filterWords[i].isNotEmpty() && showtext.indexOf(filterWords[i], 0, true) >= 0) {
					val words = filterWords[i].split(" ")
					for (z in words.indices) {
						// Wrap each match in <b> tags, skipping matches right after '<' or '/'
						var index = showtext.indexOf(words[z], 0, true)
						while (index >= 0) {
							if (index != 0) {
								if (index == 0 || showtext.substring(index - 1, index) == "<" || showtext.substring(index - 1, index) == "/") {
									index = showtext.indexOf(words[z], index + words[z].count(), true)
									continue
								}
							}
							showtext = showtext.replaceRange(index, index + words[z].count(), "<b>" + showtext.substring(index, index + words[z].count()) + "</b>")
							// Jumps past the inserted tags, as in the cursor constructor.
							index = showtext.indexOf(words[z], index + words[z].count() + 8, true)
						}
					}
				}
			}
		}

		// Parent orders are attached last, after highlighting, so each copies this term's final
		// showtext.
		if (factorJSON.has("parent_orders")) {
			val subFactorsJSON = factorJSON.getJSONArray("parent_orders")
			var j = 0
			while (j < subFactorsJSON.length()) {
				val jsonObject = subFactorsJSON.get(j) as JSONObject
				val subfactorItem = FactorTerm(jsonObject, filter, sortKey)
				addParentOrder(subfactorItem)
				j++
			}
		}

		// A non-empty @id overrides id when both are present.
		if (factorJSON.has("id")) {
			id = factorJSON.getInt("id")
		}
		if (factorJSON.has("@id") && factorJSON.getString("@id").count() > 0) {
			id = factorJSON.getInt("@id")
		}
	}

	/**
	 * Header row: only the title fields are set, so getId on it returns 99999999.
	 */
	constructor(title : String, count : Int) {
		isTitle = true
		this.title = title
		this.titleCount = count
	}

	fun isSimplePanel() : Boolean {
		return this.isSimplePanel
	}

	fun setSimplePanel(simple: Boolean) {
		isSimplePanel = simple
	}

	fun isEmpty() : Boolean {
		return this.isEmpty
	}

	fun setEmpty(empty: Boolean) {
		isEmpty = empty
	}

	fun isTitle() : Boolean {
		return this.isTitle
	}

	fun setTitle(isTitle : Boolean) {
		this.isTitle = isTitle
	}

	fun getTitle() : String {
		return title
	}

	fun setTitle(title : String) {
		this.title = title
	}

	fun getTitleCount() : Int {
		return this.titleCount
	}

	fun setTitleCount(count : Int) {
		this.titleCount = count
	}

	fun setPanelInfo(panelItem : PanelItem?) {
		panelInfo = panelItem
	}

	fun getPanelInfo() : PanelItem? {
		return this.panelInfo
	}

	/**
	 * Sets the child's description to its own name and its showtext to this term's current
	 * showtext, so the result depends on how far this term's constructor has got.
	 * setIsFoundOrder(false) only clears the flag and leaves the copied showtext alone.
	 */
	fun addParentOrder(currItem: FactorTerm) {
		currItem.setShowDescription(currItem.text)
		currItem.setShowText(this.showtext)
		currItem.setIsFoundOrder(false)

		parentOrders.add(currItem)
	}

	/**
	 * Writes text under both text and name, and cpt as a string. With child factors, is_normal is
	 * written empty and each child is serialised recursively from the factors field as it stands,
	 * without loading from the database; otherwise isNormal is written. The factors array is
	 * always present, so a term read back from this JSON never queries the database in getFactors.
	 * Description, parent orders and specificity title are not written.
	 */
	@Throws(JSONException::class)
	fun getJSONFactor(): JSONObject {

		val factorJSON = JSONObject()
		factorJSON.put("cpt", cpt)
		factorJSON.put("id", id)
		factorJSON.put("termType", type)
		factorJSON.put("text", text)
		factorJSON.put("name", text)
		factorJSON.put("code", code)
		factorJSON.put("factorCode", factorCode)
		factorJSON.put("loincCode", loincCode)
		factorJSON.put("answer", answer)
		if (answerData != null) {
			factorJSON.put("answer_data", answerData!!.getJSONData())
		}

		val factorJSONArr = JSONArray()
		if (factors.size > 0) {
			factorJSON.put("is_normal", "")
			for (tfactor in factors) {
				factorJSONArr.put(tfactor.getJSONFactor())
			}
		} else factorJSON.put("is_normal", isNormal)

		factorJSON.put("factors", factorJSONArr)

		return factorJSON
	}

	fun getIsNormal() : Int {
		return isNormal
	}

	fun setAnswer(answerText : String) {
		answer = answerText
	}

	fun getAnswer() : String {
		return answer
	}

	fun getSpecificityTitle() : String {
		return specificityTitle
	}

	/**
	 * parentOrders is a non-null list, so this never returns null despite the nullable type.
	 */
	fun getParentOrders(): ArrayList<FactorTerm>? {
		return parentOrders
	}

	/**
	 * Until the JSON constructor marks factors as loaded, every call runs a new database query and
	 * replaces the list, including anything added through addFactor.
	 */
	fun getFactors(): ArrayList<FactorTerm> {
		if (!factorsLoaded) factors = AppManager.dbmanager.loadOrderFactors(code)
		return factors
	}

	/**
	 * Always queries the database, neither reading nor replacing the cached factors list.
	 */
	fun getForcedFactors(): ArrayList<FactorTerm> {
		return AppManager.dbmanager.loadOrderFactors(code)
	}

	/**
	 * Builds the child with no filter, so it gets no sort score or highlighting.
	 */
	fun addFactor(item : JSONObject) {
		val factor = FactorTerm(item)
		factors.add(factor)
    }

	fun getFactorCode(): String {
		return factorCode
	}

	fun getFactorInfo(): FactorTerm? {
		return factorInfo
	}

	fun setShowText(currStr: String) {
		showtext = currStr
	}

	fun getShowText(): String {
		return showtext
	}

	fun getFindingsCount(): Int {
		return findingsCount
	}

	fun setText(tmp: String) {
		text = tmp
	}

	fun getText(): String? {
		return text
	}

	/**
	 * Semicolons in the stored list become comma-space for display.
	 */
	fun getKnownAs(): String {
		return knownas.replace(";", ", ")
	}

	fun getSortVal(): Float {
		return sort
	}

	fun getType(): String? {
		return type
	}

	fun getId(): Int {
		return if (id == -1) 99999999 else id
	}

	/**
	 * An empty cpt gives 0; any other value is parsed with toFloat, which throws
	 * NumberFormatException for text that is not a number.
	 */
	fun getPrice(): Float {
		var tprice = 0f
		if (cpt != "") tprice = cpt.toFloat()
		return tprice
	}

	fun setPrice(tmp: String) {
		cpt = tmp
	}

	/**
	 * Setting true rebuilds showtext from the name and re-bolds every word of filterStr, replacing
	 * any description segment shown before; with an empty filterStr, showtext becomes the plain
	 * name.
	 */
	fun setIsFoundOrder(tmp: Boolean) {
		isFoundOrder = tmp
		if (isFoundOrder) {
			showtext = text
			val filterWords = filterStr.trim().split(" ")
			for (i in filterWords.indices) {
				if (filterWords[i].isNotEmpty() && showtext.indexOf(filterWords[i], 0, true) >= 0) {
					val words = filterWords[i].split(" ")
					for (z in words.indices) {
						var index = showtext.indexOf(words[z], 0, true)
						while (index >= 0) {
							showtext = showtext.replaceRange(index, index + words[z].count(), "<b>" + showtext.substring(index, index + words[z].count()) + "</b>")
							index = showtext.indexOf(words[z], index + words[z].count() + 8, true)
						}
					}
				}
			}
		}
	}

	fun getIsFoundOrder(): Boolean {
		return isFoundOrder
	}

	/**
	 * For non-orders it returns description, which stays empty unless setShowDescription or
	 * addParentOrder filled it; for orders it returns the name.
	 */
	fun getShowDescription(): String {
		return if (!isOrder) {
			description
		} else text
	}

	fun setShowDescription(currstr: String) {
		description = currstr
	}

	fun getDescription(): String? {
		return description
	}

	fun getCode(): String? {
		return code
	}

	fun setCode(tmp: String) {
		code = tmp
	}

	fun getAnswerData(): FactorAnswerDataItem? {
		return answerData
	}

	// Property access to the accessors above, as their callers use it.
	val knownAs: String
		/**
		 * Renamed accessors are needed because the class declares getKnownAs() and the others
		 * explicitly, and default property getters would have the same JVM signatures.
		 */
		@JvmName("knownAsProperty") get() = getKnownAs()

	val price: Float
		@JvmName("priceProperty") get() = getPrice()

	var showText: String
		@JvmName("showTextProperty") get() = getShowText()
		@JvmName("showTextProperty") set(value) = setShowText(value)

	val showDescription: String
		@JvmName("showDescriptionProperty") get() = getShowDescription()

	val forcedFactors: ArrayList<FactorTerm>
		@JvmName("forcedFactorsProperty") get() = getForcedFactors()

	/**
	 * Its default getter is getJsonFactor, which differs from getJSONFactor, so no rename is
	 * needed.
	 */
	val jsonFactor: JSONObject
		get() = getJSONFactor()

}
