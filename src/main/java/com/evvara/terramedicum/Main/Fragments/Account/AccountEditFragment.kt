/*
 * Edits the signed-in user's profile and sends the changes to the server. Every field starts from
 * the values in AppManager.prefs when the fragment is built. Country, university, speciality and
 * languages are chosen in a JSON list fragment, whose result comes back through
 * onJsonListSelectedSelect, routed by selectedMode. Saving posts "update_user_data" and writes
 * prefs only in the server callback, then removes the fragment. The zip field switches between the
 * raw code, kept in zipCodeTmp, and the info text found for it, with ignoreChange guarding these
 * swaps.
 */
package com.evvara.terramedicum.Main.Fragments.Account

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.fragments.JsonListFragment

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own click listener for the pickers and buttons, and as the listener for JSON list
 * results, so all user actions come back to this one instance.
 */
class AccountEditFragment : Fragment(), View.OnClickListener, JsonListFragment.JsonListFragmentListener {
    /**
     * Set by openSuggestionJsonFragment before a list opens, and read when its result arrives to
     * pick which field gets it; an empty value matches no branch, so the result is dropped.
     */
    private var selectedMode = ""
    private lateinit var currContex : Context
    /**
     * These initializers run when the fragment is constructed and use !!, so each of these profile
     * prefs must already be non-null at that point.
     */
    private var fullName = AppManager.prefs.profileFullName!!
    private var country = AppManager.prefs.profileCountry!!
    private var universityOrMedicalSchool = AppManager.prefs.profileUniversityOrMedicalSchool!!
    /**
     * Holds the value translateLocalLocale gives for the stored speciality; saveData and the save
     * callback pass it through translateLocalLocale again before sending and storing it.
     */
    private var speciality = AppManager.instance?.translateLocalLocale(AppManager.prefs.profileSpeciality!!)!!
    private var language = AppManager.prefs.profileLanguages!!
    private var countryOfUnivesity = AppManager.prefs.profileCountryOfUnivesity!!
    private  var region = AppManager.prefs.profileRegion!!
    private  var city = AppManager.prefs.profileCity!!
    private  var zipCode = AppManager.prefs.profileZipCode!!
    /**
     * Raw zip code as typed. The zip field itself may show the looked-up info text instead, so
     * saveData and the saved pref take the code from here rather than from the field.
     */
    var zipCodeTmp = AppManager.prefs.profileZipCode!!
    /**
     * Only used to choose between the zip layout and the city/region layout after a country is
     * picked.
     */
    private var isUsa = AppManager.prefs.profileIsUsa!!
    lateinit var fullNameView: EditText
    lateinit var countryView: StandartRegularTextView
    lateinit var universityOrMedicalSchoolView: StandartRegularTextView
    lateinit var specialityView: StandartRegularTextView
    lateinit var languageView: StandartRegularTextView
    lateinit var regionView: EditText
    lateinit var regionTextView: MuliRegularTextView
    lateinit var cityView: EditText
    lateinit var cityTextView: MuliRegularTextView
    lateinit var zipCodeView: EditText
    lateinit var zipCodeTextView: MuliRegularTextView

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account_edit, container, false)
    }

    /**
     * Pickers pass the current value as the list's default; languages alone allow several choices.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.profile_edit_country_body -> openSuggestionJsonFragment("countrys", country)
            R.id.profile_edit_university_body -> openSuggestionJsonFragment("universities", universityOrMedicalSchool)
            R.id.profile_edit_speciality_body -> openSuggestionJsonFragment("specialities", speciality)
            R.id.profile_edit_language_body -> openSuggestionJsonFragment("languages", language, "multi")
            R.id.profile_edit_save_btn -> {
                // Compares the picked values with the stored prefs. If neither country nor
                // university changed, it saves at once; otherwise saving waits for the user to
                // confirm in a warning dialog.
                if (AppManager.prefs.profileCountry == country && AppManager.prefs.profileUniversityOrMedicalSchool == universityOrMedicalSchool) {
                    saveData()
                } else {
                    val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                saveData()
                            }
                            DialogInterface.BUTTON_NEUTRAL -> {}
                        }
                    }
                    // The dialog is built on the context stored in onAttach, so it needs the
                    // fragment to be attached.
                    val builder = AlertDialog.Builder(currContex)
                    builder.setTitle(R.string.warning)
                            .setMessage(R.string.country_or_university_warning_body)
                            .setNeutralButton(R.string.cancel, null)
                            .setPositiveButton(R.string.confirm, dialogClickListener).create().show()
                }
            }//save user data if require
            R.id.profile_edit_verify_email_btn -> verifyEmail()
            R.id.profile_edit_arrow -> closeFragment()
        }



    }

    /**
     * Asks the server to send a code to the stored profile email, not to the text in the field.
     * The "return_error" extra is passed along so that an errorCode in the response can be handled
     * here.
     */
    fun verifyEmail () {
        val sendData = JSONObject()
        sendData.put("email", AppManager.prefs.profileMail)
        val extra = JSONObject()
        extra.put("return_error", "1")
        val errorMsgInput = view?.findViewById<StandartRegularTextView>(R.id.account_emial_exist_msg)
        // Hidden before each request so that a message from an earlier attempt does not stay on
        // screen after a later success.
        errorMsgInput?.visibility = View.GONE
        AppManager.apiController.post("send_code_to_email", currContex, R.id.navigation_bar_activity, sendData, extra) {
            if (it?.has("errorCode")!!) {
                var errorMsg = currContex.getString(R.string.email_error_exist_msg)
                errorMsg = errorMsg.replace("__EMAIL__", "</font><font color='#007BFF'>" + AppManager.prefs.profileMail + "</font><font color='#ea0a0b'>")
                errorMsg = "<font color='#ea0a0b'>$errorMsg</font>"
                errorMsgInput?.text= HtmlCompat.fromHtml(errorMsg, HtmlCompat.FROM_HTML_MODE_LEGACY)
                errorMsgInput?.visibility = View.VISIBLE
            } else {
                val intent = Intent(currContex, VerifyEmailActivity::class.java)
                // Request code 0; this fragment does not override onActivityResult.
                startActivityForResult(intent, 0)
            }
        }
    }

    /**
     * Reads the edit fields into the state fields, checks that city or zip is present, builds the
     * update request, and updates prefs only after the server answers.
     */
    fun saveData () {
        fullName = fullNameView.text.toString()
        region = regionView.text.toString()
        city = cityView.text.toString()
        // Takes the raw code, so a field that shows info text still saves the code.
        zipCode = zipCodeTmp
        // Only one of city or zip needs a value. When both are empty, both fields turn red and
        // nothing is sent; a field hidden by the country layout still counts here.
        if (city.isEmpty() && zipCode.isEmpty()){
            cityView.background = ContextCompat.getDrawable(currContex!!, R.drawable.rounded_corners_editbox_red_bottom)
            zipCodeView.background = ContextCompat.getDrawable(currContex!!, R.drawable.rounded_corners_editbox_red_bottom)
            return
        }
        // The email comes from the field and not from prefs, so it is stored with the profile on
        // save.
        val email = view?.findViewById<EditText>(R.id.profile_edit_email_body)?.text.toString()
        val sendData = JSONObject()
        val extra = JSONObject()
        val data = JSONObject()
        data.put("id", AppManager.prefs.userId)
        data.put("university", universityOrMedicalSchool)
        data.put("fullName", fullName)
        data.put("country", country)
        data.put("email", email)
        data.put("speciality", AppManager.instance?.translateLocalLocale(speciality)!!)
        data.put("country_of_university", countryOfUnivesity)
        data.put("region", region)
        data.put("city", city)
        data.put("zipCode", zipCode)

        // Turns the ", "-joined language text back into objects of the form {text, checked: true}.
        // For example, "English, French" gives two objects, and an empty string gives an empty
        // array because empty pieces are skipped.
        val arr_lang = JSONArray()
        val split = language.split(", ")
        for (lang in split) {
            val obj = JSONObject()
            if (lang.length > 0) {
                obj.put("text", lang)
                obj.put("checked", true)
                arr_lang.put(obj)
            }
        }
        data.put("languages", arr_lang)
        sendData.put("data", data)
        sendData.put("push_id", AppManager.fToken)
        // The prefs writes and the close run only inside this callback, so what is stored matches
        // what was sent.
        AppManager.apiController.post("update_user_data", currContex, R.id.navigation_bar_activity, sendData, extra) {
            AppManager.prefs.profileFullName = fullName
            AppManager.prefs.profileCountry = country
            AppManager.prefs.profileUniversityOrMedicalSchool = universityOrMedicalSchool
            AppManager.prefs.profileSpeciality = AppManager.instance?.translateLocalLocale(speciality)!!
            AppManager.prefs.profileLanguages = language
            AppManager.prefs.profileCountryOfUnivesity =  countryOfUnivesity
            AppManager.prefs.profileMail = email
            AppManager.prefs.profileRegion = region
            AppManager.prefs.profileCity = city
            AppManager.prefs.profileZipCode = zipCodeTmp
            closeFragment()
        }

    }

    /**
     * Hides the keyboard using this fragment's view, then removes the fragment through the host
     * activity's manager. The view must still exist, and the context must be a FragmentActivity,
     * or the casts and !! throw.
     */
    fun closeFragment (){
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0);
        var fragmentTransaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
        fragmentTransaction.remove(this)
        fragmentTransaction.commit()
        // Tells AppManager that this screen has gone, after the remove is committed.
        AppManager.instance?.setFrmPaused()
    }

    /**
     * Joins the selected texts with ", " and stores them in the field named by selectedMode. A
     * null result changes nothing, while an empty list sets that field to "".
     */
    override fun onJsonListSelectedSelect(result: ArrayList<JsonItem>?) {
        if (result != null) {
            var fullText = ""
            // Reset only for country picks; any selected item whose text is exactly "United
            // States" turns it back on.
            if (selectedMode == "countrys"){
                isUsa = false
            }
            if (result.size > 0) {
                for (x in 0..result.size - 1) {
                    if (fullText.length > 0) {
                        fullText += ", "
                    }
                    fullText += result[x].text

                    if (selectedMode == "universities") {
                        // With several items, the country of the last one is kept.
                        countryOfUnivesity = result[x].country
                    }
                    if (selectedMode == "countrys" && result[x].text == "United States"){
                        isUsa = true
                    }
                }
            }
            when (selectedMode) {
                "specialities" -> {
                    speciality = fullText
                    specialityView.text = speciality
                }
                "universities" -> {
                    universityOrMedicalSchool = fullText
                    universityOrMedicalSchoolView.text = universityOrMedicalSchool
                }
                "languages" -> {
                    language = fullText
                    languageView.text = language
                }
                "countrys" -> {
                    // A US country shows only zip with its title and icon; any other country shows
                    // city and region and hides zip.
                    if (isUsa){
                        cityView.visibility = View.GONE
                        regionView.visibility = View.GONE
                        zipCodeView.visibility = View.VISIBLE
                        cityTextView.visibility = View.GONE
                        regionTextView.visibility = View.GONE
                        zipCodeTextView.visibility = View.VISIBLE
                        view?.findViewById<ImageView>(R.id.profile_edit_region_img)?.visibility = View.GONE
                        view?.findViewById<ImageView>(R.id.profile_edit_city_img)?.visibility = View.GONE
                        view?.findViewById<ImageView>(R.id.profile_edit_zip_code_img)?.visibility = View.VISIBLE
                    } else {
                        cityView.visibility = View.VISIBLE
                        regionView.visibility = View.VISIBLE
                        zipCodeView.visibility = View.GONE
                        cityTextView.visibility = View.VISIBLE
                        regionTextView.visibility = View.VISIBLE
                        zipCodeTextView.visibility = View.GONE
                        view?.findViewById<ImageView>(R.id.profile_edit_region_img)?.visibility = View.VISIBLE
                        view?.findViewById<ImageView>(R.id.profile_edit_city_img)?.visibility = View.VISIBLE
                        view?.findViewById<ImageView>(R.id.profile_edit_zip_code_img)?.visibility = View.GONE
                    }
                    country = fullText
                    countryView.text = country
                }
            }
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored here because the dialogs, drawables and casts to Activity use it; the cast on the
        // next line requires an Activity host.
        currContex = context
        (context as Activity).window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Uses the platform's email pattern; the whole string must match, so an empty string fails.
     */
    fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Binds the views, sets up the email field by verification state, lays out the location fields
     * for the stored country, fills in the values, and attaches the zip field listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.profile_edit_arrow).setOnClickListener(this)
        countryView = view.findViewById(R.id.profile_edit_country_body)
        universityOrMedicalSchoolView = view.findViewById(R.id.profile_edit_university_body)
        specialityView = view.findViewById(R.id.profile_edit_speciality_body)
        languageView = view.findViewById(R.id.profile_edit_language_body)
        fullNameView = view.findViewById(R.id.profile_edit_full_name_body)
        cityView = view.findViewById(R.id.profile_edit_city_body)
        regionView = view.findViewById(R.id.profile_edit_region_body)
        zipCodeView = view.findViewById(R.id.profile_edit_zip_code_body)
        regionTextView = view.findViewById(R.id.profile_edit_region_title)
        cityTextView = view.findViewById(R.id.profile_edit_city_title)
        zipCodeTextView = view.findViewById(R.id.profile_edit_zip_code_title)

        // While the email is unverified the field stays editable. Each valid edit is written to
        // prefs at once, before any save, because verifyEmail sends the pref value.
        if (AppManager.prefs.profileMailVerified == false) {
            val emailTextView = view.findViewById<TextView>(R.id.profile_edit_email_body)
            emailTextView.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(s: CharSequence, start: Int,
                                               count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int,
                                           before: Int, count: Int) {
                    val email = view.findViewById<EditText>(R.id.profile_edit_email_body)?.text.toString()
                    if (isEmailValid(email)){
                        AppManager.prefs.profileMail = email
                        view.findViewById<EditText>(R.id.profile_edit_email_body).background = ContextCompat.getDrawable(currContex!!, R.drawable.rounded_corners_editbox_bottom)
                        view.findViewById<Button>(R.id.profile_edit_verify_email_btn).visibility = View.VISIBLE
                    } else {
                        view.findViewById<EditText>(R.id.profile_edit_email_body).background = ContextCompat.getDrawable(currContex!!, R.drawable.rounded_corners_editbox_red_bottom)
                        view.findViewById<Button>(R.id.profile_edit_verify_email_btn).visibility = View.GONE
                    }
                }
            })
            // The watcher is already attached, so the setText below also runs it; the explicit
            // check that follows repeats the same outcome.
            if (AppManager.prefs.profileMail!!.length > 0) {
                view.findViewById<EditText>(R.id.profile_edit_email_body).setText(AppManager.prefs.profileMail)
                view.findViewById<EditText>(R.id.profile_edit_email_body).background = ContextCompat.getDrawable(currContex!!, R.drawable.rounded_corners_editbox_bottom)
                val email = view.findViewById<EditText>(R.id.profile_edit_email_body)?.text.toString()
                if (isEmailValid(email)){
                    AppManager.prefs.profileMail = email
                    view.findViewById<EditText>(R.id.profile_edit_email_body).background = ContextCompat.getDrawable(currContex!!, R.drawable.rounded_corners_editbox_bottom)
                    view.findViewById<Button>(R.id.profile_edit_verify_email_btn).visibility = View.VISIBLE
                } else {
                    view.findViewById<EditText>(R.id.profile_edit_email_body).background = ContextCompat.getDrawable(currContex!!, R.drawable.rounded_corners_editbox_red_bottom)
                }
            }
        } else {
            // A verified email is shown read-only.
            view.findViewById<EditText>(R.id.profile_edit_email_body).setText(AppManager.prefs.profileMail)
            view.findViewById<EditText>(R.id.profile_edit_email_body).isEnabled = false
        }

        countryView.setOnClickListener(this)
        view.findViewById<Button>(R.id.profile_edit_verify_email_btn).setOnClickListener(this)
        universityOrMedicalSchoolView.setOnClickListener(this)
        specialityView.setOnClickListener(this)
        languageView.setOnClickListener(this)
        view.findViewById<MuliRegularTextView>(R.id.profile_edit_save_btn).setOnClickListener(this)

        // Uses the stored country rather than isUsa. For any other country no views are changed,
        // so the layout's own visibility applies.
        if (AppManager.prefs.profileCountry == "United States") {
            cityView.visibility = View.GONE
            regionView.visibility = View.GONE
            zipCodeView.visibility = View.VISIBLE
            cityTextView.visibility = View.GONE
            regionTextView.visibility = View.GONE
            zipCodeTextView.visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.profile_edit_region_img)?.visibility = View.GONE
            view.findViewById<ImageView>(R.id.profile_edit_city_img)?.visibility = View.GONE
            view.findViewById<ImageView>(R.id.profile_edit_zip_code_img)?.visibility = View.VISIBLE
        }

        fullNameView.setText(fullName)
        regionView.setText(region)
        cityView.setText(city)
        countryView.text = country
        universityOrMedicalSchoolView.text = universityOrMedicalSchool
        specialityView.text = speciality
        languageView.text = language

        // Local copy so that the field can show the info text while this.zipCode and zipCodeTmp
        // keep the raw code; when the lookup finds nothing, the code itself is shown.
        var zipCode = this.zipCode
        if (zipCode.isNotEmpty()){
            var zipCodeInfo = AppManager.dbmanager.getZipCodeInfoFromCode(zipCode)
            if (zipCodeInfo.isNotEmpty()){
                zipCode = zipCodeInfo
            }
        }
        zipCodeView.setText(zipCode)

        // Set while the code swaps the field between raw code and info text, so the watcher
        // neither looks that text up nor stores it in zipCodeTmp.
        var ignoreChange = false
        zipCodeView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val s = zipCodeView.text.toString()
                if (!ignoreChange) {
                    // Each edit is kept in zipCodeTmp and looked up. On a match, the field is
                    // replaced with the info text.
                    val zipCodeInfo = AppManager.dbmanager.getZipCodeInfoFromCode(s)
                    // Without a focused view a throwaway view supplies the window token
                    val windowToken = ((currContex as Activity).currentFocus ?: View(currContex as Activity)).windowToken
                    // Stored before the lookup result is shown, so the raw code survives when the
                    // field switches to info text.
                    zipCodeTmp = s
                    if (zipCodeInfo.isNotEmpty()) {
                        // Without this flag, the setText would run this watcher again on the info
                        // text, looking it up and storing it as the code.
                        ignoreChange = true
                        zipCodeView.setText(zipCodeInfo)
                        ignoreChange = false
                        // The keyboard is hidden after a 1 ms post, through a worker thread that
                        // hands the work back to the UI thread. The token was captured beforehand.
                        Handler().postDelayed({
                            Thread {
                                (currContex as Activity).runOnUiThread {
                                    val imm: InputMethodManager =
                                        currContex.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(windowToken, 0)
                                }
                            }.start()
                        }, 1)
                    }
                }
            }

        })

        // When focus leaves the field, the text is looked up again. On a match, the field shows
        // the info text and the looked-up text becomes zipCodeTmp.
        zipCodeView.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val zipCode = zipCodeView.text.toString()
                val zipCodeInfo = AppManager.dbmanager.getZipCodeInfoFromCode(zipCode)
                if (zipCodeInfo.isNotEmpty()) {
                    Handler().postDelayed({
                        Thread {
                            (currContex as Activity).runOnUiThread {
                                zipCodeTmp = zipCode
                                ignoreChange = true
                                zipCodeView.setText(zipCodeInfo)
                                ignoreChange = false
                            }
                        }.start()
                    }, 1)
                }
            }
        }

        // A touch while the field shows info text puts the raw code back, with the cursor at its
        // end, so the user edits the code. Returning false lets the touch go on to its normal
        // handling.
        zipCodeView.setOnTouchListener {_, _ ->
            if (zipCodeTmp.isNotEmpty() && zipCodeView.text.toString() != zipCodeTmp){
                Handler().postDelayed({
                    Thread {
                        (currContex as Activity).runOnUiThread {
                            ignoreChange = true
                            zipCodeView.setText(zipCodeTmp)
                            zipCodeView.setSelection(zipCodeTmp.length)
                            ignoreChange = false
                        }
                    }.start()
                }, 1)
            }
            false
        }
    }

    /**
     * Records the mode for routing the result, then asks AppManager to show the list inside
     * profile_edit_root with the current value preselected. It registers this fragment as the
     * listener on whatever fragment that call returns.
     */
    fun openSuggestionJsonFragment (mode : String, defVal: String, selectMode: String = "single"){
        selectedMode = mode
        var fragment = AppManager.instance?.showJsonList(this!!.currContex, R.id.profile_edit_root, mode, selectMode, defVal)
        fragment?.setListner(this)
    }

}
