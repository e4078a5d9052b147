/*
 * A form screen where the user asks to host a channel by entering academic contact details and
 * choosing key specialties. onCreate fills the fields from stored profile preferences and rebuilds
 * keySpecialtiesArr plus a comma-joined label from the stored specialties JSON. Tapping the
 * specialties label opens a multi-select JSON list fragment through AppManager and hides the
 * submit button. onJsonListSelectedSelect then receives the choice, shows the button again and
 * rebuilds the array and label. Submit checks that five fields are non-empty, posts the values
 * under "data" to update_user_data, and on success writes them back to preferences, marks the
 * professor request as sent and closes the screen.
 */
package com.evvara.terramedicum.Main.Fragments.HostYourChannel

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.fragments.JsonListFragment

import org.json.JSONArray
import org.json.JSONObject

class HostYourChannelActivity : BaseActivity(),
    View.OnClickListener,
    JsonListFragment.JsonListFragmentListener {

    /**
     * Holds the mode the list fragment was last opened for; onJsonListSelectedSelect updates the
     * specialties label only while this equals "key_specialties".
     */
    private var selectedMode: String = ""
    /**
     * Set when the specialties list is opened and cleared when a selection comes back, so repeated
     * taps while the list is showing do not open it again.
     */
    var listItemClicked: Boolean = false
    /**
     * Comma-joined specialty texts, passed as the default value when the list is opened.
     */
    private var keySpecialtiesTmp = ""
    /**
     * Array of {"text", "checked": true} objects; it is sent as key_specialties and saved back to
     * preferences in the same shape.
     */
    private var keySpecialtiesArr = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host_your_channel)

        val backBtn = findViewById<ImageView>(R.id.back_arrow_host_your_channel_list)
        backBtn.setOnClickListener(this)

        val subBtn = findViewById<MuliRegularRoundedButton>(R.id.curr_new_quiz_start_submit_suggestions)
        subBtn.setOnClickListener(this)

        val keyspecBtn = findViewById<StandartRegularTextView>(R.id.host_your_channel_key_specialities)
        keyspecBtn.setOnClickListener(this)

        val emailBody = findViewById<EditText>(R.id.host_your_channel_email_body)
        // The account mail is only a starting value; a non-empty stored academic email replaces it
        // further down.
        emailBody.setText(AppManager.prefs.profileMail)

        // The stored value must be a JSON array whose elements are objects with a "text" key, or
        // the parsing below throws.
        if (AppManager.prefs.profileKeySpecialties!!.length > 0) {
            val obj = JSONArray(AppManager.prefs.profileKeySpecialties!!)
            var tmp = ""
            // The separator is added before every item except the first, so stored
            // [{"text":"A"},{"text":"B"}] gives the label "A, B" and two checked entries in
            // keySpecialtiesArr.
            for (i in 0..(obj.length() - 1)) {
                if (tmp.length > 0) {
                    tmp += ", "
                }
                // Each entry is rebuilt with only text and checked=true, which is the same shape
                // onJsonListSelectedSelect produces.
                val auxMap = JSONObject()
                auxMap.put("text",(obj.get(i) as JSONObject).getString("text"))
                auxMap.put("checked",true)
                keySpecialtiesArr.put(auxMap)
                tmp += (obj.get(i) as JSONObject).getString("text")
            }

            keySpecialtiesTmp = tmp
            val tv = findViewById<StandartRegularTextView>(R.id.host_your_channel_key_specialities)
            tv.text = tmp
        }

        if (AppManager.prefs.profileAcademicRank!!.length > 0) {
            val et = findViewById<EditText>(R.id.host_your_channel_teaching_positions)
            et.setText(AppManager.prefs.profileAcademicRank!!)
        }

        if (AppManager.prefs.profileAcademicPhone!!.length > 0) {
            val et = findViewById<EditText>(R.id.host_your_channel_phone_number)
            et.setText(AppManager.prefs.profileAcademicPhone!!)
        }

        if (AppManager.prefs.profilePreferredContactTime!!.length > 0) {
            val et = findViewById<EditText>(R.id.host_your_channel_when_call)
            et.setText(AppManager.prefs.profilePreferredContactTime!!)
        }

        // This runs after the profileMail prefill, so a stored academic email takes precedence in
        // the same field.
        if (AppManager.prefs.profileAcademicEmail!!.length > 0) {
            val et = findViewById<EditText>(R.id.host_your_channel_email_body)
            et.setText(AppManager.prefs.profileAcademicEmail!!)
        }

        if (AppManager.prefs.profileOtherInformation!!.length > 0) {
            val et = findViewById<EditText>(R.id.host_your_channel_desciption)
            et.setText(AppManager.prefs.profileOtherInformation!!)
        }
    }

    /**
     * The array is rebuilt from scratch on each callback. An empty non-null list yields an empty
     * array and, in key_specialties mode, an empty label, which checkInputs then marks red.
     */
    override fun onJsonListSelectedSelect(jsonItem: ArrayList<JsonItem>?) {
        listItemClicked = false
        val subBtn = findViewById<Button>(R.id.curr_new_quiz_start_submit_suggestions)
        // This shows the submit button again after openSuggestionJsonFragment hid it.
        subBtn.visibility = View.VISIBLE

        keySpecialtiesArr = JSONArray()
        if (jsonItem != null) {
            var tmp = ""
            if (jsonItem.size > 0) {
                for (i in 0..(jsonItem.size - 1)) {
                    if (tmp.length > 0) {
                        tmp += ", "
                    }
                    val auxMap = JSONObject()
                    auxMap.put("text",jsonItem[i].text)
                    auxMap.put("checked",true)
                    keySpecialtiesArr.put(auxMap)
                    tmp += jsonItem[i].text
                }
            }

            when (selectedMode) {
            "key_specialties" -> {
                keySpecialtiesTmp = tmp
                val tv = findViewById<StandartRegularTextView>(R.id.host_your_channel_key_specialities)
                tv.text = tmp
            }
            }
        }
    }

    /**
     * The default selectMode is "single", but the only caller here passes "multi".
     */
    fun openSuggestionJsonFragment(mode: String, defVal: String, selectMode: String = "single"){
        selectedMode = mode
        val subBtn = findViewById<Button>(R.id.curr_new_quiz_start_submit_suggestions)
        subBtn.visibility = View.GONE

        // The fragment is placed in the host_your_channel_root_data container, and registering
        // this activity as its listener routes the selection back to onJsonListSelectedSelect.
        AppManager.instance?.showJsonList(this@HostYourChannelActivity,R.id.host_your_channel_root_data,mode,selectMode,defVal)?.setListner(this@HostYourChannelActivity)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_arrow_host_your_channel_list ->{
                // The keyboard is hidden first so it does not stay open over the previous screen.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                super.onBackPressed()
            }
            R.id.host_your_channel_key_specialities ->{
                if (!listItemClicked) {
                    listItemClicked = true
                    openSuggestionJsonFragment("key_specialties",keySpecialtiesTmp,"multi")
                }
            }
            R.id.curr_new_quiz_start_submit_suggestions ->{
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)

                submitHostChannel()
            }
        }
    }

    /**
     * Every field is checked instead of stopping at the first failure, so all empty fields turn
     * red at once. Filled fields get the normal background back, which clears red marks from an
     * earlier attempt. The description field is optional and is not checked.
     */
    fun checkInputs() : Boolean{
        var can_save = true

        val phone_number = findViewById<EditText>(R.id.host_your_channel_phone_number)
        if (phone_number.text.toString().length == 0) {
            phone_number.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_red_bottom)
            can_save = false
        }
        else {
            phone_number.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_bottom)
        }

        val when_call = findViewById<EditText>(R.id.host_your_channel_when_call)
        if (when_call.text.toString().length == 0) {
            when_call.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_red_bottom)
            can_save = false
        }
        else {
            when_call.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_bottom)
        }

        val email_body = findViewById<EditText>(R.id.host_your_channel_email_body)
        if (email_body.text.toString().length == 0) {
            email_body.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_red_bottom)
            can_save = false
        }
        else {
            email_body.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_bottom)
        }

        val teaching_positions = findViewById<EditText>(R.id.host_your_channel_teaching_positions)
        if (teaching_positions.text.toString().length == 0) {
            teaching_positions.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_red_bottom)
            can_save = false
        }
        else {
            teaching_positions.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_bottom)
        }

        val key_specialties = findViewById<StandartRegularTextView>(R.id.host_your_channel_key_specialities)
        // Specialties are validated through the label text rather than keySpecialtiesArr.
        if (key_specialties.text.toString().length == 0) {
            key_specialties.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_red_bottom)
            can_save = false
        }
        else {
            key_specialties.background = ContextCompat.getDrawable(this,R.drawable.rounded_corners_editbox_bottom)
        }

        return can_save
    }

    fun submitHostChannel() {
        if (checkInputs()) {
            // responseTyped is passed to the post call along with the request body.
            val responseTyped = JSONObject()

            val jsonObj = JSONObject()
            val dataObj = JSONObject()

            val phone_number = findViewById<EditText>(R.id.host_your_channel_phone_number)
            dataObj.put("academic_phone",phone_number.text.toString())

            val when_call = findViewById<EditText>(R.id.host_your_channel_when_call)
            dataObj.put("preferred_contact_time",when_call.text.toString())

            val email_body = findViewById<EditText>(R.id.host_your_channel_email_body)
            dataObj.put("academic_email",email_body.text.toString())

            val teaching_positions = findViewById<EditText>(R.id.host_your_channel_teaching_positions)
            dataObj.put("academic_rank",teaching_positions.text.toString())
            val description = findViewById<EditText>(R.id.host_your_channel_desciption)
            dataObj.put("other_information",description.text.toString())

            // The array is nested as a JSON value, not as a string, while the preferences later
            // keep its string form.
            dataObj.put("key_specialties",keySpecialtiesArr)
            dataObj.put("id",AppManager.prefs.userId)

            // The request body has the shape {"data": {academic fields, key_specialties, id}}.
            jsonObj.put("data",dataObj)
            // On success, store the submitted values in the local profile and close the screen
            AppManager.apiController.post("update_user_data", this@HostYourChannelActivity,R.id.discover_timeline_root, jsonObj, responseTyped) {
                // The fields are read again when the response arrives, so the stored values are
                // whatever the views hold at that moment.
                _ -> AppManager.prefs.profileAcademicRank = findViewById<EditText>(R.id.host_your_channel_teaching_positions).text.toString()
                AppManager.prefs.profileAcademicPhone = findViewById<EditText>(R.id.host_your_channel_phone_number).text.toString()
                AppManager.prefs.profilePreferredContactTime = findViewById<EditText>(R.id.host_your_channel_when_call).text.toString()
                AppManager.prefs.profileAcademicEmail = findViewById<EditText>(R.id.host_your_channel_email_body).text.toString()
                AppManager.prefs.profileOtherInformation = findViewById<EditText>(R.id.host_your_channel_desciption).text.toString()
                // This is stored as a JSON string in the shape that onCreate parses on the next
                // visit.
                AppManager.prefs.profileKeySpecialties = keySpecialtiesArr.toString()
                AppManager.setProfessorRequest("sent")
                // The call is qualified with the activity label because it runs inside the
                // response lambda.
                super@HostYourChannelActivity.onBackPressed()
            }
        }
    }
}
