/*
 * Lets the user edit a comma-separated list of examinations with autocomplete and returns the text
 * as the "suggest_examination_txt" result. The starting text comes from the required "exam_txt"
 * extra, and the gender (default "male") is passed to the database lookup. After a pause in
 * typing, SearchTextWatcher calls analyzeText, which queries AppManager.dbmanager and fills
 * suugestList, searchedText and fountWordscount. Tapping a suggestion then uses fountWordscount to
 * replace the typed tail of the last section with the chosen name.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.SuggestExaminationsListAdapter
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import org.json.JSONObject

class SuggestExaminationsActivity : BaseActivity(), View.OnClickListener {
    lateinit var editText: EditText
    lateinit var examTxt: String
    var gender = "male"
    /**
     * True while a debounced analyzeText is pending; SearchTextWatcher sets it and analyzeText
     * clears it.
     */
    var inTimeout = false
    lateinit var suggestExaminationList: ListView
    lateinit var currExaminationListAdapter: SuggestExaminationsListAdapter
    var suugestList = ArrayList<JSONObject>()
    /**
     * Taken from the lookup's "index" value; the item click drops this many trailing words from
     * the last section before appending the chosen name.
     */
    var fountWordscount = 0
    var searchedText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggest_examinations)
        examTxt = intent.getStringExtra("exam_txt")!!

        if (intent.hasExtra("gender")) {
            gender = intent.getStringExtra("gender")!!
        }
        editText = findViewById<EditText>(R.id.examination_text)
        editText.setText(examTxt)
        findViewById<MuliRegularTextView>(R.id.examination_suggestion_done_btn)?.setOnClickListener(
            this
        )

        findViewById<MuliRegularTextView>(R.id.examination_suggestion_cancel_btn)?.setOnClickListener(
            this
        )

        suggestExaminationList = findViewById<ListView>(R.id.suggest_examination_list_from_db)

        currExaminationListAdapter = SuggestExaminationsListAdapter(this, suugestList)
        suggestExaminationList.adapter = currExaminationListAdapter

        suggestExaminationList.setOnItemClickListener { _, _, i, _ ->
            var reuslt = ""

            // Rebuilds the text section by section. Example: "ECG, blood te" with fountWordscount
            // 2 keeps "ECG" plus ", ", and for "blood te" the endCount is 1 - 2 = -1, so no words
            // are kept. The result is "ECG, " followed by a space, the chosen name and ", ".
            if (suugestList.get(i).getString("name").length > 0) {
                val text = editText.text
                val sections = text.trim().split(",")
                for (j in 0..sections.size - 1) {
                    val words = sections.get(j).trim().split(" ")
                    var endCount: Int = words.size - 1

                    if (j == sections.size - 1) {
                        //this code is used to detect if word is typed enirly or need to auto complete
                        //to do that for autocomplete we want to replace only last X words
                        // where X is the words found
                        endCount = endCount - fountWordscount
                    }


                    for (k in 0..endCount) {

                        // Empty words from repeated spaces are skipped, so the words are rejoined
                        // with single spaces.
                        if (words[k].length > 0) {

                            if (reuslt.length > 0) {
                                reuslt = reuslt + " "
                            }

                            reuslt = reuslt + words[k]
                        }

                    }
                    if (j != sections.size - 1) {
                        reuslt = reuslt + ", "
                    }
                }

                reuslt =
                    reuslt + " " + currExaminationListAdapter.getItem(i)!!
                        .getString("name") + ", "
                editText.setText(reuslt)
                // setText also fires SearchTextWatcher as an end edit, which schedules a new
                // lookup; the cursor is placed at the end for further typing.
                editText.setSelection(reuslt.length)
            }


        }

        // Added after setText(examTxt), so the initial text does not trigger a lookup.
        editText.addTextChangedListener(SearchTextWatcher(this))

    }

    /**
     * Only the last comma section is searched. Words are taken from last to first, and each group
     * extends the previous one, so "chest x ray" gives [ray], [ray, x] and [ray, x, chest]. The
     * list resets on every call, but a missing "searched_text" or "index" key keeps the previous
     * value.
     */
    fun analyzeText(){
        val text = editText.text
        //devide text to minimal parts
        val sections = text.split(",")
        val sectectionText = sections[sections.size - 1]
        val wordArr = sectectionText.split(" ")

        val searchGroupArr = ArrayList<ArrayList<String>>()

        (wordArr.size-1 downTo 0).forEach {

            if (wordArr[it].length > 0) {
                val curr_search = wordArr[it]
                var new_element = java.util.ArrayList<String>()
                if (searchGroupArr.size > 0) {
                    new_element.addAll(searchGroupArr[searchGroupArr.size - 1].filterNotNull())
                }
                new_element.add(curr_search)
                searchGroupArr.add(new_element)
            }
        }

        var rowSet=AppManager.dbmanager.suggestExaminationsList(searchGroupArr,gender)

        suugestList = ArrayList<JSONObject>()

        if (rowSet.has("list")) {
            suugestList = rowSet.get("list") as ArrayList<JSONObject>

        }

        if (rowSet.has("searched_text")) {
             searchedText = rowSet.getString("searched_text")
        }

        if (rowSet.has("index")) {
             fountWordscount = rowSet.getInt("index")
        }


        currExaminationListAdapter.setSearchedText(searchedText)
        currExaminationListAdapter.setElements(suugestList)

        // Clearing the flag lets the next end edit schedule another analysis.
        inTimeout = false


    }

    /**
     * Returns the edited text with RESULT_OK; the cancel path sets no result, so the caller gets
     * RESULT_CANCELED.
     */
    fun examinationSuggestionDone() {
        val text = editText.text
        var intent = Intent()
        intent.putExtra("suggest_examination_txt", text.toString())
        setResult(RESULT_OK, intent);

        super.onBackPressed();

    }
    override fun onClick(v: View?) {
        var id = v?.id;
        if (id == R.id.examination_suggestion_done_btn) {
            examinationSuggestionDone()
        } else if (id == R.id.examination_suggestion_cancel_btn) {
            super.onBackPressed();
        }
    }

}
