/*
 * Shows the user's own patient cases as a paged list loaded from the "get_user_patients" endpoint.
 * startShowing or reload resets the paging state and requests the first page, and loadMorePatients
 * asks for further pages until a short or empty page sets lastCall. The first response builds a
 * new adapter over currItems, with an optional disclaimer row and an add-new row ahead of the
 * patients; later pages are appended through the adapter. Row actions post to the API and then
 * change currItems in place, while editing or opening a case hands its data to other activities
 * through AppManager's shared fields.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.YourCasesListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.AddNewCaseGuidelinesActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.YourCaseEditActivity
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Components.HistoryItemView
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import org.json.JSONException
import org.json.JSONObject

/**
 * Passed to YourCasesListAdapter as `this`, so the adapter can call back into favoriresItemClicked
 * and showEditOptions.
 */
class YourCasesFragment : Fragment(), HistoryItemView.favoriresChange {
    /**
     * Set in onAttach and used for every API call, string lookup and intent, so none of the
     * methods below may run before the fragment is attached.
     */
    private lateinit var currContex: Context

    lateinit var foundPatientsList: ListView

    /**
     * Offset of the next page. It grows by the number of patients received and drops by one on
     * each delete, so the server offset stays in line: after two full pages it is 6, and after a
     * delete it is 5.
     */
    private var from = 0
    /**
     * Page size. Any page shorter than this ends paging, for example 2 rows against 3.
     */
    private var count = 3
    /**
     * Once true, loadMorePatients sends nothing.
     */
    private var lastCall = false
    /**
     * Lets startShowing load only once per reset. It is cleared before the request goes out, so
     * repeated calls don't start duplicate loads.
     */
    private var firstCall = true
    private var adapeter: YourCasesListAdapter? = null
    /**
     * The same list object is handed to the adapter, so its indexes are adapter rows, leading
     * disclaimer and add-new rows included. Resets assign a new list instead of clearing it, so
     * the old adapter keeps its rows until a new one is built.
     */
    private var currItems = ArrayList<PatientItem>()
    var isFavoritesSelected: Boolean = false

    private var swipeRefresh: SwipeRefreshLayout? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_your_cases, container, false)
        return root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    /**
     * position indexes currItems. The favourite flag is flipped locally before the request, and
     * the callback does nothing with the response.
     */
    override fun favoriresItemClicked(position: Int) {
        val apiType: String
        val apiData = JSONObject()

        if (!currItems[position].isFavourite) {
            currItems[position].isFavourite = true
            apiData.put("id", currItems[position].id)
            apiData.put("type", "patient")

            apiType = "add_to_favourites"
        } else {
            currItems[position].isFavourite = false
            apiData.put("id", currItems[position].id)
            apiData.put("type", "patient")
            apiType = "remove_from_favourites"
        }

        AppManager.apiController!!.post(apiType, currContex, R.id.navigation_bar_activity, apiData, JSONObject()
        ) { _ -> }
    }

    /**
     * Edit is always offered. Share and Delete are added only when the case status is "private".
     * The size check skips positions no longer in currItems.
     */
    fun showEditOptions(currPosition: Int, statusText: MuliRegularTextView) {
        val options = ArrayList<String>()

        if (this.currItems.size > currPosition) {
            val patientInfo = this.currItems[currPosition]

            options.add(this.currContex.getString(R.string.edit))

            if (patientInfo.status == "private") {
                options.add(this.currContex.getString(R.string.share))
                options.add(this.currContex.getString(R.string.delete))
            }

            // lateinit lets the click lambda dismiss the dialog that create() assigns afterwards.
            lateinit var dialog: AlertDialog
            dialog = AlertDialog.Builder(this.context).setTitle(R.string.set_option_title).setNegativeButton(R.string.cancel, null).setSingleChoiceItems(options.toTypedArray(), -1
            ) { _, which ->
                val currOption = options[which]

                // Maps the chosen label back to an API method by comparing it with the localized
                // strings. A label that matches none gives "".
                val currMethode = if (currOption == this.currContex.getString(R.string.hide)) {
                    "hide_patient"
                } else if (currOption == this.currContex.getString(R.string.share)) {
                    "share_patient"
                } else if (currOption == this.currContex.getString(R.string.delete)) {
                    "remove_patient"
                } else if (currOption == this.currContex.getString(R.string.edit)) {
                    "edit"
                } else {
                    ""
                }

                if (currMethode == "edit") {
                    editCase(patientInfo)
                    dialog.dismiss()
                } else {
                    editItemStatus(currMethode, currPosition, statusText, dialog)
                }

            }.create()

            dialog.show()
        }
    }

    /**
     * The dialog is dismissed only inside the callback. A delete removes the row and lowers from
     * by one so the next page's offset doesn't skip a patient. Status changes redraw statusText
     * through AppManager.
     */
    fun editItemStatus(func: String, currPosition: Int, statusText: MuliRegularTextView, dialog: AlertDialog) {
        val apiData = JSONObject()
        apiData.put("patient", this.currItems[currPosition].id)

        AppManager.apiController!!.post(func, this.currContex, R.id.your_case_timeline_root, apiData
        ) { _ ->
            if (func == "hide_patient") {
                this.currItems[currPosition].status = "private"
                AppManager.getInstance()?.caseStatusBarChange(this.currItems[currPosition], statusText, this.currContex)
            } else if (func == "share_patient") {
                this.currItems[currPosition].status = "pending"
                AppManager.getInstance()?.caseStatusBarChange(this.currItems[currPosition], statusText, this.currContex)
            } else if (func == "remove_patient") {
                this.currItems.removeAt(currPosition)
                from -= 1
                this.adapeter?.notifyDataSetChanged()
            }
            dialog.dismiss()
        }
    }

    /**
     * Clears all paging state and reloads from offset 0, carrying the current favourites filter
     * over as {"favourites":1}.
     */
    fun reload() {
        firstCall = true
        currItems = ArrayList()
        from = 0
        lastCall = false
        // startShowing keeps the favourites filter when it is currently selected.
        val filterParams = JSONObject()
        if (isFavoritesSelected) {
            filterParams.put("favourites", 1)
        }
        startShowing(filterParams)
    }


    /**
     * isFavoritesSelected is reset first, so a call without "favourites":1, including the default
     * empty object, turns the favourites filter off. "reload":1 resets paging just as reload does.
     * A request is sent only while firstCall is true.
     */
    fun startShowing(filterParams: JSONObject = JSONObject()) {
        isFavoritesSelected = false

        if (filterParams.has("favourites")) {
            if (filterParams.getInt("favourites") == 1) {
                isFavoritesSelected = true
            }
        }


        if (filterParams.has("reload")) {
            if (filterParams.getInt("reload") == 1) {
                firstCall = true
                lastCall = false
                currItems = ArrayList()
                from = 0
            }
        }

        if (firstCall) {
            firstCall = false

            val data = JSONObject()
            data.put("from", from)
            data.put("count", count)
            loadPatientsList(data)
        }
    }

    /**
     * Uses the from left by the last response, so calls must follow a completed page to avoid
     * asking for the same offset twice.
     */
    fun loadMorePatients() {
        if (!lastCall) {
            val data = JSONObject()
            data.put("from", from)
            data.put("count", count)
            loadPatientsList(data)
        }
    }

    /**
     * If caseAddConditions is true, the guidelines screen opens first. Otherwise the shared photo
     * list and case data are emptied so the editor starts blank.
     */
    fun addNewCase() {
        if (AppManager.prefs.caseAddConditions == true) {
            startActivity(Intent(this.currContex, AddNewCaseGuidelinesActivity::class.java))
        } else {
            AppManager.cameraPhotos = ArrayList()
            AppManager.currCaseData = JSONObject()
            startActivity(Intent(this.currContex, YourCaseEditActivity::class.java))
        }
    }

    /**
     * The editor reads the case from AppManager.currCaseData, so it is replaced with this
     * patient's JSON and the photo list is emptied before the start.
     */
    fun editCase(patientInfo: PatientItem) {
        AppManager.currCaseData = JSONObject()
        AppManager.currCaseData = patientInfo.toJson()
        AppManager.cameraPhotos = ArrayList()
        startActivity(Intent(this.currContex, YourCaseEditActivity::class.java))
    }

    @Throws(JSONException::class)
    fun loadPatientsList(params: JSONObject) {
        val apiData = JSONObject()

        if (isFavoritesSelected) {
            params.put("favourites", "1")
        }

        AppManager.apiController!!.post("get_user_patients", this.currContex, R.id.discover_timeline_root, params, apiData) { response ->
            swipeRefresh = view?.findViewById(R.id.pull_to_refresh_your_cases)

            // The refresh listener is attached again on every response, and the spinner is stopped
            // whatever the result.
            swipeRefresh?.setOnRefreshListener {
                reload()
            }
            swipeRefresh?.isRefreshing = false


            // Three cases: a non-empty "array" adds rows, an empty one ends paging, and a missing
            // one is treated as the end too.
            if (response!!.has("array")) {
                val currArray = response.getJSONArray("array")
                if (currArray.length() != 0) {
                    // For example, from 3 plus 2 rows becomes 5, and since 3 > 2 paging stops.
                    from += currArray.length()

                    if (count > currArray.length()) {
                        lastCall = true
                    }

                    // An empty currItems marks the first page, which gets the header rows and a
                    // new adapter; any later page goes to the else branch.
                    if (currItems.size == 0) {
                        if (AppManager.prefs.yourCasesDisclaimer == true) {
                            val disclaimerItem = PatientItem(true, false)
                            currItems.add(disclaimerItem)
                        }

                        val addNewItem = PatientItem(false, true)
                        currItems.add(addNewItem)

                        for (i in 0 until currArray.length()) {
                            val patientInfo = currArray.getJSONObject(i)
                            val patItem = PatientItem(patientInfo, this.currContex)
                            currItems.add(patItem)
                        }

                        // If the fragment's view is gone when the response arrives, the state goes
                        // back so the next startShowing loads the first page again.
                        val listView = view?.findViewById<ListView>(R.id.your_case_timeline_list)
                        if (listView == null) {
                            firstCall = true
                            lastCall = false
                            currItems = ArrayList()
                            from = 0
                            return@post
                        }
                        foundPatientsList = listView
                        // currContex is cast to Activity, so the fragment must be hosted by one.
                        adapeter = YourCasesListAdapter(this.currContex as Activity, this, currItems)
                        foundPatientsList.adapter = adapeter

                        setOnListItemClick()
                    } else {
                        // New patients go into currItems and, through addElements, into the
                        // adapter as well.
                        val newItems = ArrayList<PatientItem>()

                        for (i in 0 until currArray.length()) {
                            val patientInfo = currArray.getJSONObject(i)
                            val patItem = PatientItem(patientInfo, this.currContex)
                            currItems.add(patItem)
                            newItems.add(patItem)
                        }

                        adapeter?.addElements(newItems)
                    }
                } else {
                    // With no patients at all, the list still shows the disclaimer and add-new
                    // rows.
                    if (currItems.size == 0) {
                        // As above, a view that is gone lets the next startShowing load again.
                        if (view == null) {
                            firstCall = true
                            return@post
                        }
                        if (AppManager.prefs.yourCasesDisclaimer == true) {
                            val disclaimerItem = PatientItem(true, false)
                            currItems.add(disclaimerItem)
                        }

                        val addNewItem = PatientItem(false, true)
                        currItems.add(addNewItem)

                        foundPatientsList = view?.findViewById<ListView>(R.id.your_case_timeline_list)!!
                        adapeter = YourCasesListAdapter(this.currContex as Activity, this, currItems)
                        foundPatientsList.adapter = adapeter

                        setOnListItemClick()
                    }

                    // An empty page always ends paging, even when the rows were already built.
                    lastCall = true
                }
            } else {
                // A missing "array" ends paging too. Any exception thrown here, such as the !! on
                // a missing list view, is swallowed.
                try {
                    if (currItems.size == 0) {
                        if (AppManager.prefs.yourCasesDisclaimer == true) {
                            val disclaimerItem = PatientItem(true, false)
                            currItems.add(disclaimerItem)
                        }

                        val addNewItem = PatientItem(false, true)
                        currItems.add(addNewItem)

                        foundPatientsList = view?.findViewById<ListView>(R.id.your_case_timeline_list)!!
                        adapeter = YourCasesListAdapter(this.currContex as Activity, this, currItems)
                        foundPatientsList.adapter = adapeter

                        setOnListItemClick()
                    }

                    lastCall = true
                } catch (e: Exception) {
                }
            }

        }
    }

    fun setOnListItemClick() {
        // Rows are read back through the adapter. Disclaimer rows do nothing. Any other row puts
        // its JSON into AppManager.currCaseData and opens the full view.
        this.foundPatientsList.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val item = parent.getItemAtPosition(position) as PatientItem
            if (!item.isDisclaimer!!) {
                AppManager.currCaseData = JSONObject()
                AppManager.currCaseData = item.toJson()
                AppManager.cameraPhotos = ArrayList()

                val patID = item.id.toString()
                execApp(patID)
            }
        }
    }

    /**
     * The patient id goes as a string extra, and "your_cases" tells the full view which screen
     * opened it.
     */
    fun execApp(patID: String) {
        val resultIntent = Intent(this.currContex, PatientFullViewActivity::class.java)
        resultIntent.putExtra("patient_id", patID)
        resultIntent.putExtra("from_activity", "your_cases")
        startActivity(resultIntent)
    }
}
