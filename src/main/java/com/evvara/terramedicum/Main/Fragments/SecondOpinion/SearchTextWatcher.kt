/*
 * Debounces typing in SuggestExaminationsActivity. An edit that reaches the end of the text
 * schedules analyzeText 250 ms later unless one is already pending, as tracked by the activity's
 * inTimeout flag, which analyzeText clears. Edits elsewhere empty the suggestion list.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

import org.json.JSONObject

class SearchTextWatcher(private val activity: SuggestExaminationsActivity) : TextWatcher {


    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        var editEnd= start + count

        // Example: in "abc", typing the third character gives start 2 and count 1, so 3 >= 3 and
        // the edit counts as an end edit.
        if(editEnd>=activity.editText.text.length){
            if(!activity.inTimeout){
                activity.inTimeout=true

                // Debounce: analyze the text once after a short delay
                Handler().postDelayed( {
                   activity.analyzeText()
                }, 250)

            }

        }else{

            activity.suugestList = ArrayList<JSONObject>()

            activity.currExaminationListAdapter.setElements(activity.suugestList)
        }

    }

    override fun afterTextChanged(s: Editable?) {
    }
}
