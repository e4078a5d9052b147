/*
 * Runs the second step of account creation. It loads the stored profile values from
 * AppManager.prefs into working fields and shows them. Country, university, speciality and
 * languages are picked from a JSON list fragment, while location is typed as a zip code for the
 * United States and as region and city otherwise. Every change goes through checkIsReady, which
 * sets isContinueClickable and the Continue button's look. Continue calls saveData, which posts
 * update_user_data and, in its callback, writes the sent values back to prefs and opens
 * AccountAllSetAndDoneActivity. The zip field switches between the raw code and the city name it
 * resolves to, and zipCodeTmp holds the raw code throughout.
 */
package com.evvara.terramedicum.Main.Fragments.Account

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.fragments.JsonListFragment

import org.json.JSONArray
import org.json.JSONObject

class CreateNewAccountStep2Activity : BaseActivity(), View.OnClickListener, JsonListFragment.JsonListFragmentListener {
    /**
     * Each field is read from prefs with !!, so construction expects every one of these prefs to
     * be non-null. These fields are the working copy that saveData sends and then stores again.
     */
    private var country =AppManager.prefs.profileCountry!!
    private var universityOrMedicalSchool = AppManager.prefs.profileUniversityOrMedicalSchool!!
    /**
     * The stored speciality is passed through translateLocalLocale before it is shown, and
     * saveData passes it through again before sending.
     */
    private var speciality= AppManager.instance?.translateLocalLocale(AppManager.prefs.profileSpeciality!!)!!
    private var language =AppManager.prefs.profileLanguages!!
    private var countryOfUnivesity=AppManager.prefs.profileCountryOfUnivesity!!
    /**
     * openSuggestionJsonFragment sets this to the list mode, such as "countrys" or "languages".
     * onJsonListSelectedSelect reads it to decide which field gets the selection.
     */
    private var selectedMode = ""
    private var region = AppManager.prefs.profileRegion!!
    private var city = AppManager.prefs.profileCity!!
    private var zipCode = AppManager.prefs.profileZipCode!!
    /**
     * zipCodeTmp holds the raw zip code, while zipCodeView may show the city name the zip resolved
     * to. saveData sends zipCodeTmp while the field shows that city name, and the field text otherwise.
     */
    private var zipCodeTmp = AppManager.prefs.profileZipCode!!
    /**
     * Decides which location fields are visible, which of them checkIsReady requires and which
     * saveData sends.
     */
    private var isUsa = AppManager.prefs.profileIsUsa!!

    /**
     * Blocks opening a second list while one is open. onClick sets it and the selection callback
     * clears it.
     */
    var listItemClicked = false

    // View containers.
    lateinit var countryView: StandartRegularTextView
    lateinit var universityOrMedicalSchoolView: StandartRegularTextView
    lateinit var specialityView: StandartRegularTextView
    lateinit var languageView: StandartRegularTextView
    lateinit var continueBtn: Button
    lateinit var cityView: EditText
    lateinit var regionView: EditText
    lateinit var zipCodeView: EditText
    /**
     * Starts false until onCreate runs checkIsReady on the stored values; edits and list
     * selections run the check again.
     */
    var isContinueClickable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_account_step2)

        this.countryView = findViewById(R.id.profile_setup_country_body)
        this.universityOrMedicalSchoolView = findViewById(R.id.profile_setup_university_body)
        this.specialityView = findViewById(R.id.profile_setup_speciality_body)
        this.languageView = findViewById(R.id.profile_edit_language_body)
        this.continueBtn = findViewById(R.id.profile_setup_final_continue_btn)
        findViewById<ImageView>(R.id.profile_setup_final_back_arrow).setOnClickListener(this)
        this.cityView = findViewById(R.id.profile_edit_city_body)
        this.regionView = findViewById(R.id.profile_setup_region_body)
        this.zipCodeView = findViewById(R.id.profile_edit_zip_code_body)

        // A stored country of "United States" forces isUsa to true even when the stored flag is
        // false. It never turns the flag off.
        if (AppManager.prefs.profileCountry == "United States"){
            isUsa = true
        }

        // Only one location form is visible at a time: the zip field for the United States, city
        // and region otherwise.
        if (isUsa){
            this.cityView.visibility = View.GONE
            this.regionView.visibility = View.GONE
            this.zipCodeView.visibility = View.VISIBLE
        }else{
            this.cityView.visibility = View.VISIBLE
            this.regionView.visibility = View.VISIBLE
            this.zipCodeView.visibility = View.GONE
        }

        this.countryView.setOnClickListener(this)
        this.universityOrMedicalSchoolView.setOnClickListener(this)
        this.specialityView.setOnClickListener(this)
        this.languageView.setOnClickListener(this)
        this.continueBtn.setOnClickListener(this)

        // Populate fields.
        this.countryView.text = country
        this.universityOrMedicalSchoolView.text = universityOrMedicalSchool
        this.specialityView.text = speciality
        this.languageView.text = language
        this.regionView.setText(region)
        this.cityView.setText(city)
        // If the stored zip looks up to a non-empty name, the field shows that name while
        // zipCodeTmp keeps the code. The text is set before the watchers below are added, so this
        // first fill does not start a lookup.
        var zipCode1 = zipCode
        if (zipCode1.length > 0){
            val city = AppManager.dbmanager.getZipCodeInfoFromCode(zipCode1)
            if (city.length > 0) {
                zipCode1 = city
            }
        }
        this.zipCodeView.setText(zipCode1)


        // Keep track of user input.
        cityView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(prefix: CharSequence?, start: Int, before: Int,count: Int) {
                // The city field is updated on every keystroke because checkIsReady and saveData's
                // check read this field, not the view.
                city = cityView.text.toString()
                checkIsReady(false)
            }
            override fun beforeTextChanged(prefix: CharSequence?, start: Int, before: Int,count: Int) { }
            override fun afterTextChanged(prefix: Editable?) { }
        })

        // Lets the touch handler put the raw zip back without the watcher below resolving it again
        // at once.
        var ignoreChange = false
        // Keep track of user input.
        zipCodeView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(prefix: CharSequence?, start: Int, before: Int,count: Int) {
                // Each change looks up the current text. When it resolves, the raw code is kept in
                // zipCodeTmp and the field is replaced by the city name. That setText runs this
                // same listener again with the city text.
                val zipCode = zipCodeView.text.toString()
                if (!ignoreChange){
                    val city = AppManager.dbmanager.getZipCodeInfoFromCode(zipCode)
                    val view = this@CreateNewAccountStep2Activity.currentFocus ?: View(this@CreateNewAccountStep2Activity)
                    val window = view.windowToken
                    if (city.length > 0) {
                        zipCodeTmp = zipCode
                        zipCodeView.setText(city);
                        // Focus moves to the root and the keyboard hides after a 1 ms post on the
                        // main looper. The Thread does nothing but hand the block back to the UI
                        // thread. The window token was taken before setText, from the view that
                        // had focus while typing.
                        Handler().postDelayed({
                            Thread {
                                this@CreateNewAccountStep2Activity.runOnUiThread {
                                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                                    findViewById<ConstraintLayout>(R.id.profile_setup_final_root).requestFocus()
                                    imm.hideSoftInputFromWindow(window, 0)
                                }
                            }.start()
                        }, 1)
                    }
                }
                // This runs on every change, including ignored ones. It passes false so typing
                // never pulls focus away.
                checkIsReady(false)
            }
            override fun beforeTextChanged(prefix: CharSequence?, start: Int, before: Int,count: Int) { }
            override fun afterTextChanged(prefix: Editable?) { }
        })

        // When the field loses focus, a typed code that resolves is replaced by its city, as in
        // the watcher. This setText is not covered by ignoreChange, so the watcher also runs.
        zipCodeView.setOnFocusChangeListener(object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, isOnFocus: Boolean) {
                if (!isOnFocus){
                    val zipCode = zipCodeView.text.toString()
                    val city = AppManager.dbmanager.getZipCodeInfoFromCode(zipCode)
                    if (city.length > 0) {
                        Handler().postDelayed({
                            Thread {
                                this@CreateNewAccountStep2Activity.runOnUiThread {
                                    zipCodeTmp = zipCode
                                    zipCodeView.setText(city);
                                }
                            }.start()
                        }, 1)
                    }
                }
            }
        })

        // Returning false leaves the event unconsumed, so the EditText still takes focus and
        // places the cursor itself.
        zipCodeView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                // Touching the field puts the raw zip back for editing, with the cursor at its
                // end. This only happens while the field shows the city the zip resolved to.
                if (zipFieldShowsResolvedCity()) {
                    Handler().postDelayed({
                        Thread {
                            this@CreateNewAccountStep2Activity.runOnUiThread {
                                ignoreChange = true
                                zipCodeView.setText(zipCodeTmp);
                                zipCodeView.setSelection(zipCodeTmp!!.length)
                                ignoreChange = false
                            }
                        }.start()
                    }, 1)
                }
                return false
            }
        })

        // Sets the first readiness from the stored values without moving focus.
        checkIsReady(false)
    }

    /// Handle all click events.
    override fun onClick(v: View?) {
        // Each list opener is guarded by listItemClicked, so repeated taps open only one fragment.
        when (v?.id) {
            R.id.profile_setup_final_back_arrow -> {
                onBackPressed()
            }
            R.id.profile_setup_country_body -> {
                if (!listItemClicked) {
                    listItemClicked = true;

                    openSuggestionJsonFragment("countrys", country);
                }
            }
            R.id.profile_setup_university_body -> {
                if (!listItemClicked) {
                    listItemClicked = true;

                    openSuggestionJsonFragment("universities", universityOrMedicalSchool);
                }
            }
            R.id.profile_setup_speciality_body -> {
                if (!listItemClicked) {
                    listItemClicked = true;

                    openSuggestionJsonFragment("specialities", speciality);
                }
            }
            R.id.profile_edit_language_body -> {
                if (!listItemClicked) {
                    listItemClicked = true;

                    // Languages is the only list opened in "multi" mode; the others use the
                    // default "single".
                    openSuggestionJsonFragment("languages", language, "multi");
                }
            }
            R.id.profile_setup_final_continue_btn -> {
                onSaveClicked()
            }
        }
    }

    /// Continue is clicked
    fun onSaveClicked() {
        // Continue does nothing until checkIsReady has passed.
        if (isContinueClickable) {
            saveData()
        }
    }

    /** True while the zip field shows the city that zipCodeTmp resolved to, not a typed code. */
    private fun zipFieldShowsResolvedCity() =
        zipCodeTmp.length > 0 && zipCodeView.text.toString() == AppManager.dbmanager.getZipCodeInfoFromCode(zipCodeTmp)

    /// Save data to backend.
    fun saveData() {
        // Name and email are not edited here. They are read from prefs, sent back unchanged and
        // written again in the callback.
        var fullName = AppManager.prefs.profileFullName
        var currEmail = AppManager.prefs.profileMail
        // Only one form of location is sent: zip for the United States, region and city otherwise.
        // A zip that never resolved to a city is sent as typed in the field.
        if (isUsa){
            region = ""
            city = ""
            // Example: if zipCodeTmp is "12345" and the field shows its city, "12345" is sent. A
            // typed "999" that never resolved is sent as "999".
            zipCode = if (zipFieldShowsResolvedCity()) zipCodeTmp else zipCodeView.text.toString()
            // The callback then stores the same code that was sent. In the other branch zipCodeTmp
            // keeps its earlier value, and that value is what the callback stores.
            zipCodeTmp = zipCode
        }else{
            region = regionView.text.toString()
            city = cityView.text.toString()
            zipCode = ""
        }
        val data = JSONObject()
        // Passed to post with no entries.
        val additionalData = JSONObject()
        data.put("id", AppManager.prefs.userId)
        data.put("university", universityOrMedicalSchool)
        data.put("fullName", fullName)
        data.put("country", country)
        data.put("email", currEmail)
        data.put("speciality", AppManager.instance?.translateLocalLocale(speciality))
        data.put("country_of_university", countryOfUnivesity)
        data.put("region", region)
        data.put("city", city)
        data.put("zipCode", zipCode)
        val languages = JSONArray()
        // The language text is the ", "-joined string built by the selection callback. It is split
        // back into objects, each marked checked, and empty pieces are skipped. "English, French"
        // gives two entries, and an empty string gives an empty array.
        val langs = language!!.split(", ")
        for (str in langs) {
            val langEntry = JSONObject()
            if (str.length > 0) {
                langEntry.put("text", str)
                langEntry.put("checked", true)

                languages.put(langEntry)
            }
        }
        data.put("languages",languages)

        val requestData = JSONObject()
        requestData.put("data", data)
        requestData.put("push_id", AppManager.fToken)

        // The trailing lambda ignores its response argument. It stores the sent values, marks the
        // user registered and opens the next screen.
        AppManager.apiController.post(
            "update_user_data",
            this@CreateNewAccountStep2Activity,
            R.id.profile_setup_final_root,
            requestData,
            additionalData
        ) { _ ->
            // Mark user profile value as filled and needed the values for local usage.
            AppManager.prefs.profileFullName = fullName
            AppManager.prefs.profileCountry = country
            AppManager.prefs.profileUniversityOrMedicalSchool = universityOrMedicalSchool
            AppManager.prefs.profileSpeciality = AppManager.instance?.translateLocalLocale(speciality)!!
            AppManager.prefs.profileLanguages = language
            AppManager.prefs.profileCountryOfUnivesity = countryOfUnivesity
            AppManager.prefs.profileMail = currEmail
            AppManager.prefs.setUserRegistered(true)
            AppManager.prefs.profileRegion = region
            AppManager.prefs.profileCity = city
            AppManager.prefs.profileZipCode = zipCodeTmp!!

            openAllSetAndDone()
        }
    }

    /// Start All Set and Done activity.
    fun openAllSetAndDone() {
        // This assigns the activity's own intent property before starting the next screen. The
        // current activity is not finished.
        intent = Intent(this, AccountAllSetAndDoneActivity::class.java)
        startActivity(intent)
    }

    /// Open suggestion json fragment.
    fun openSuggestionJsonFragment(mode: String, defVal: String, selectMode: String = "single") {
        // The mode is remembered for the callback. Continue stays hidden while the list covers the
        // root, and the callback shows it again.
        this.selectedMode = mode
        findViewById<Button>(R.id.profile_setup_final_continue_btn).visibility = View.GONE
        val fragment = AppManager.instance?.showJsonList(this@CreateNewAccountStep2Activity, R.id.profile_setup_final_root, mode, selectMode, defVal)
        fragment?.setListner(this@CreateNewAccountStep2Activity)
    }

    /// Callback from json list fragment selection
    override fun onJsonListSelectedSelect(jsonItem: ArrayList<JsonItem>?) {
        // These run even when the selection is null, so closing a list without a choice lets lists
        // open again.
        listItemClicked = false
        findViewById<Button>(R.id.profile_setup_final_continue_btn).visibility = View.VISIBLE
        if (jsonItem != null) {
            var text = ""
            // For a country pick, isUsa is reset first and set again only if a chosen item's text
            // is exactly "United States".
            if (this.selectedMode == "countrys") {
                isUsa = false;
            }
            // Items are joined with ", ", so choosing "English" then "French" yields "English,
            // French". For universities, countryOfUnivesity ends up with the last item's country.
            for (item in jsonItem) {
                if (text.length > 0) {
                    text += ", "
                }
                text += item.text

                if (this.selectedMode == "universities"){
                    countryOfUnivesity = item.country
                }

                if (this.selectedMode == "countrys" && item.text == "United States"){
                    isUsa = true
                }
            }

            when (this.selectedMode) {
                "languages" -> {
                    this.language = text
                    this.languageView.text = text
                }
                "universities" -> {
                    universityOrMedicalSchool = text
                    universityOrMedicalSchoolView.text = universityOrMedicalSchool
                }
                "specialities" -> {
                    speciality = text
                    specialityView.text = speciality
                }
                "countrys" -> {
                    country = text
                    countryView.text = country

                    // Same visibility switch as in onCreate, applied after the country changes.
                    if (isUsa){
                        this.cityView.visibility = View.GONE
                        this.regionView.visibility = View.GONE
                        this.zipCodeView.visibility = View.VISIBLE
                    }else{
                        this.cityView.visibility = View.VISIBLE
                        this.regionView.visibility = View.VISIBLE
                        this.zipCodeView.visibility = View.GONE
                    }
                }
            }

            // Uses the default focus = true, so focus returns to the root after a pick.
            checkIsReady()
        }
    }

    /// Check if all options are now filled.
    /// A United States profile may give a zip code instead of a city.
    fun checkIsReady(focus: Boolean = true) {
        // Region is never required. For the United States the zip view's text is checked, so a
        // resolved city name counts as filled. For other countries the city field is checked.
        // Example: all four picks set, not the United States and city "" gives ok = false and the
        // inactive background.
        var ok = false
        if (country.length > 0 && universityOrMedicalSchool.length > 0 && speciality.length > 0 && language.length > 0) {
            // A United States profile needs the zip field filled, including a resolved city name;
            // other profiles need a city.
            if ((!isUsa && city.length > 0) || (isUsa && zipCodeView.text.length > 0)) {
                ok = true;
            }
        }

        if (ok) {
            isContinueClickable = true
            // The background swap is the only visual sign of the state; the button stays enabled
            // and onSaveClicked checks the flag.
            continueBtn.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue)
        } else {
            isContinueClickable = false
            continueBtn.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_inactive)
        }

        // Callers that pass false, such as the text watchers, keep focus where the user is typing.
        if (focus){
            findViewById<ConstraintLayout>(R.id.profile_setup_final_root).requestFocus()
        }
    }
}
