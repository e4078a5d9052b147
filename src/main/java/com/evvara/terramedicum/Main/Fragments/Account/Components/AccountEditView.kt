/*
 * A compound Android view that lets the user edit profile details, seeded at construction from
 * AppManager.prefs. Inflating its layout triggers onViewAdded, which binds the child fields, fills
 * them and shows either region and city or zip code depending on isUsa. Tapping country,
 * university, speciality or language records the list kind in selectedMode and opens a JSON list
 * through AppManager with this view as listener. onJsonListSelectedSelect then joins the chosen
 * items and writes them into the field that selectedMode names. The shown code keeps edits only in
 * this view's properties and never writes them back to prefs.
 */
package com.evvara.terramedicum.Main.Fragments.Account.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.fragments.JsonListFragment

import java.util.ArrayList

class AccountEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), View.OnClickListener,  JsonListFragment.JsonListFragmentListener {

    /**
     * These public values change only through list selection. The private region, city and zipCode
     * below are only ever set from prefs, so text typed into those fields is not reflected in
     * them.
     */
    var country : String
    var universityOrMedicalSchool : String
    var speciality : String
    var language : String
    var countryOfUnivesity : String

    private var region : String
    private var city : String
    private var zipCode : String

    /**
     * Decides which address fields are visible. It starts from prefs and is recomputed on every
     * country selection.
     */
    private var isUsa : Boolean


    lateinit var countryView : EditText
    lateinit var universityOrMedicalSchoolView : EditText
    lateinit var specialityView : EditText
    lateinit var languageView : EditText

    lateinit var regionView : EditText
    lateinit var cityView : EditText
    lateinit var zipCodeView : EditText


    lateinit var regionTextView : MuliRegularTextView
    lateinit var cityTextView : MuliRegularTextView
    lateinit var zipCodeTextView : MuliRegularTextView


    /**
     * Kind of the last list opened. It must be set before the list reports back, because the
     * callback has no other way to tell which field the items belong to.
     */
    var selectedMode = ""
    lateinit var currContext : Context


    /**
     * Every prefs value is force-unwrapped, so a null stored value throws here. The reads come
     * before inflate so that onViewAdded, fired during inflation, finds them assigned.
     */
    init {
        country = AppManager.prefs.profileCountry!!
        universityOrMedicalSchool = AppManager.prefs.profileUniversityOrMedicalSchool!!
        speciality = AppManager.prefs.profileSpeciality!!
        language = AppManager.prefs.profileLanguages!!
        countryOfUnivesity = AppManager.prefs.profileCountryOfUnivesity!!
        region = AppManager.prefs.profileRegion!!
        city = AppManager.prefs.profileCity!!
        zipCode = AppManager.prefs.profileZipCode!!
        isUsa = AppManager.prefs.profileIsUsa!!
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.account_edit_view, this, true)
        orientation = VERTICAL
    }

    /**
     * Runs for each child added and expects the inflated layout root. Every lookup is
     * force-unwrapped, so adding any child that lacks these ids throws.
     */
    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)

        countryView = child?.findViewById<EditText>(R.id.profile_edit_country_body)!!
        universityOrMedicalSchoolView = child?.findViewById<EditText>(R.id.profile_edit_university_body)!!
        specialityView = child?.findViewById<EditText>(R.id.profile_edit_speciality_body)!!
        languageView = child?.findViewById<EditText>(R.id.profile_edit_language_body)!!

        cityView = child?.findViewById<EditText>(R.id.profile_edit_city_body)!!
        regionView = child?.findViewById<EditText>(R.id.profile_edit_region_body)!!
        zipCodeView = child?.findViewById<EditText>(R.id.profile_edit_zip_code_body)!!

        regionTextView = child?.findViewById<MuliRegularTextView>(R.id.profile_edit_region_title)!!
        cityTextView = child?.findViewById<MuliRegularTextView>(R.id.profile_edit_city_title)!!
        zipCodeTextView = child?.findViewById<MuliRegularTextView>(R.id.profile_edit_zip_code_title)!!

        countryView.setOnClickListener(this)
        universityOrMedicalSchoolView.setOnClickListener(this)
        specialityView.setOnClickListener(this)
        languageView.setOnClickListener(this)

        countryView.setText(country)
        universityOrMedicalSchoolView.setText(universityOrMedicalSchool)
        specialityView.setText(speciality)
        languageView.setText(language)

        // US addresses use a zip code instead of region and city
        if(isUsa){
            cityView.visibility = View.GONE
            regionView.visibility = View.GONE
            zipCodeView.visibility = View.VISIBLE

            cityTextView.visibility = View.GONE
            regionTextView.visibility = View.GONE
            zipCodeTextView.visibility = View.VISIBLE
        }else{
            cityView.visibility = View.VISIBLE
            regionView.visibility = View.VISIBLE
            zipCodeView.visibility = View.GONE

            cityTextView.visibility = View.VISIBLE
            regionTextView.visibility = View.VISIBLE
            zipCodeTextView.visibility = View.GONE
        }

        // All three are filled even when hidden, so a later switch of country shows the prefs
        // values.
        regionView.setText(region)
        cityView.setText(city)
        zipCodeView.setText(zipCode)
    }

    /**
     * Only the four list-backed fields react to clicks; region, city and zip code are typed
     * directly.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.profile_edit_country_body -> {
                openSuggestionJsonFragment("countrys", country)
            }
            R.id.profile_edit_university_body -> {
                openSuggestionJsonFragment("universities", universityOrMedicalSchool)
            }
            R.id.profile_edit_speciality_body -> {
                openSuggestionJsonFragment("specialities", speciality)
            }
            R.id.profile_edit_language_body -> {
                openSuggestionJsonFragment("languages", language, "multi")
            }
        }
    }

    /**
     * If AppManager.instance or the returned list is null, no listener is set and no selection
     * reaches this view.
     */
    fun openSuggestionJsonFragment(mode: String, defVal: String, selectMode: String = "single") {
        selectedMode = mode
        val ld = AppManager.instance?.showJsonList(currContext, R.id.profile_edit_root, mode, selectMode, defVal)
        ld?.setListner(this)
    }

    /**
     * A null list changes nothing. An empty list sets the field to "", and in countries mode also
     * leaves isUsa false. For example, picking "English" and "French" in languages mode gives
     * "English, French".
     */
    override fun onJsonListSelectedSelect(jsonItem: ArrayList<JsonItem>?) {
        if(jsonItem != null){
            var res = ""
            // isUsa is reset first, so it ends true only if one chosen item is exactly "United
            // States".
            if(selectedMode == "countrys")
                isUsa = false
            if (jsonItem.size > 0) {
                for (i in 0..jsonItem.size - 1) {
                    if (res.length > 0) {
                        res += ", "
                    }
                    res += jsonItem[i].text
                    // Each item overwrites countryOfUnivesity, so with several picks the last
                    // item's country wins.
                    if(selectedMode == "universities")
                        countryOfUnivesity = jsonItem[i].country
                    if(selectedMode == "countrys" && jsonItem.get(i).text == "United States")
                        isUsa = true
                }
            }
            when (selectedMode) {
                "specialities" -> {
                    speciality = res
                    specialityView.setText(speciality)
                }
                "countrys" -> {
                    country = res
                    countryView.setText(country)
                    // This is the same toggle as in onViewAdded, applied with the isUsa value just
                    // computed.
                    if(isUsa){
                        cityView.visibility = View.GONE
                        regionView.visibility = View.GONE
                        zipCodeView.visibility = View.VISIBLE

                        cityTextView.visibility = View.GONE
                        regionTextView.visibility = View.GONE
                        zipCodeTextView.visibility = View.VISIBLE
                    }else{
                        cityView.visibility = View.VISIBLE
                        regionView.visibility = View.VISIBLE
                        zipCodeView.visibility = View.GONE

                        cityTextView.visibility = View.VISIBLE
                        regionTextView.visibility = View.VISIBLE
                        zipCodeTextView.visibility = View.GONE
                    }
                }
                "languages" -> {
                    language = res
                    languageView.setText(language)
                }
                "universities" -> {
                    universityOrMedicalSchool = res
                    universityOrMedicalSchoolView.setText(universityOrMedicalSchool)
                }
            }
        }
    }

}
