/*
 * Shows a settings screen whose switches and language list take their starting state from
 * AppManager.prefs and write changes back to it. onAttach keeps the host context, which
 * onViewCreated later uses for the API call, the list adapter and the reload, so the host must be
 * a NavigationBarActivity. The anonymity switch saves straight to prefs, while the
 * recruiter-visibility switch first posts an update_user_data request and saves only in its
 * callback. Picking a language stores its code, switches the locale, rebuilds the local map and
 * reloads the host, and the back arrow removes this fragment.
 */
package com.evvara.terramedicum.Main.Fragments.Settings

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.Settings.Adapters.SettingLanguagesListAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.R

import org.json.JSONObject

class SettingsFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach, which runs before onViewCreated, so this lateinit is ready when the
     * listeners below use it.
     */
    private lateinit var currContex: Context
    private lateinit var currView : View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currView = view

        view.findViewById<ImageView>(R.id.settings_back_arrow).setOnClickListener(this)

        // The switch state is restored before its listener is attached, so restoring it does not
        // write back to prefs.
        if (AppManager.prefs.isAnonymous == false) currView.findViewById<Switch>(R.id.anonymous_switch_data).isChecked = false
        else currView.findViewById<Switch>(R.id.anonymous_switch_data).isChecked = true
        currView.findViewById<Switch>(R.id.anonymous_switch_data).setOnCheckedChangeListener { buttonView, isChecked ->
            AppManager.prefs.isAnonymous = isChecked
        }

        if (AppManager.prefs.isHideMyProfileFromRecruiters == false) currView.findViewById<Switch>(R.id.hide_my_profile_from_recruiters_data).isChecked = false
        else currView.findViewById<Switch>(R.id.hide_my_profile_from_recruiters_data).isChecked = true
        currView.findViewById<Switch>(R.id.hide_my_profile_from_recruiters_data).setOnCheckedChangeListener { buttonView, isChecked ->

            val dataJSON = JSONObject()
            val lsnrJSON = JSONObject()

            // shareProfile is sent as 1 when checked and 0 otherwise, together with the user id
            // from prefs, wrapped under "data" next to the push token.
            if(isChecked)
                dataJSON.put("shareProfile", 1)
            else
                dataJSON.put("shareProfile", 0)

            dataJSON.put("id", AppManager.prefs.userId)

            val jsonToSend = JSONObject()
            jsonToSend.put("data", dataJSON)
            jsonToSend.put("push_id", AppManager.fToken)

            // The pref is set only inside the callback given to post, so it keeps its old value
            // until that callback runs.
            AppManager.apiController.post("update_user_data", currContex, R.id.navigation_bar_activity, jsonToSend, lsnrJSON) { res ->
                AppManager.prefs.isHideMyProfileFromRecruiters = isChecked
            }

        }

        // The adapter shows each entry's "text", and its "code" is stored in prefs when the row is
        // picked.
        val languagesListData = ArrayList<JSONObject>()
        val langArm = JSONObject()
        langArm.put("text", getString(R.string.armenian))
        langArm.put("code", "_AM")
        val langEn = JSONObject()
        langEn.put("text", getString(R.string.english))
        langEn.put("code", "")
        languagesListData.add(langEn)
        val langRus = JSONObject()
        langRus.put("text", getString(R.string.russian))
        langRus.put("code", "_RU")
        languagesListData.add(langRus)

        val languagesNamesListAdapter = SettingLanguagesListAdapter(currContex as Activity, languagesListData)
        // The !! throws if no language code has been stored yet.
        languagesNamesListAdapter.setSelectedCode(AppManager.prefs.selectedLanguages!!)
        currView.findViewById<ListView>(R.id.account_languages_list).adapter = languagesNamesListAdapter
        currView.findViewById<ListView>(R.id.account_languages_list).setOnItemClickListener { adapterView, view, i, l ->
            val lang = languagesListData[i]
            AppManager.prefs.selectedLanguages = lang.getString("code")
            languagesNamesListAdapter.setSelectedCode(AppManager.prefs.selectedLanguages!!)
            // Initialize local language
            val currentContext = if (AppManager.prefs.selectedLanguages == "_RU") {
                // Russian
                AppManager.instance?.setLanguage(context as Activity, "_RU")!!
            } else {
                // English
                AppManager.instance?.setLanguage(context as Activity, "en")!!
            }
            AppManager.instance?.initLocalMap(currentContext)
            (currContex as NavigationBarActivity).reload()
        }
    }

    override fun onClick(v: View?) {
        // Only the back arrow is handled; any other id, or a null view, does nothing.
        when (v?.id) {
            R.id.settings_back_arrow -> {
                this.closeFragment()
            }
        }
    }

    /**
     * Hides the soft keyboard for this fragment's window, removes the fragment in a transaction on
     * the host's support fragment manager and then calls setFrmPaused. The casts and view!! need
     * the fragment to still be attached with its view created.
     */
    fun closeFragment() {
        val imm: InputMethodManager = this.context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        val ft: FragmentTransaction = (this.context as FragmentActivity).supportFragmentManager.beginTransaction()
        ft.remove(this)
        ft.commit()
        AppManager.instance?.setFrmPaused()
    }

}
