/*
 * Lets the user search diagnoses from the local database, pick one or more, and return them to the
 * host through DiagnosesListFragmentListener. The open mode from the arguments picks the selection
 * path. Mode 0 adds tapped diagnoses to selectedDiagnoses, shown in a second list whose adapter
 * calls onDiagnosisUnselect. Other modes keep the picks in
 * DiagnosesListAdapter.currSelectedPosition and copy them over on confirm. When
 * check_diagnoses_first is set, confirming posts the picks to the server. Any missed factors in
 * the reply are listed in a popup, and isPopupActive blocks the search and the list while it is
 * open. A factor can be given a range in the insert-data popup and saved with its own request;
 * onAttach must run before onCreateView, since listener and currContext come from it.
 */
package com.evvara.terramedicum.Utils.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Models.AddInfoFromUserItemItem
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.NonScrollListView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import example.javatpoint.com.kotlincustomlistview.AdditionalFactorsForUserListAdapter
import example.javatpoint.com.kotlincustomlistview.CheckedDiagnosesListAdapter
import example.javatpoint.com.kotlincustomlistview.DiagnosesListAdapter

import java.util.ArrayList

import kotlin.jvm.JvmStatic

import org.json.JSONObject

private const val COUNT                              = "count"

class DiagnosesListFragment : Fragment() ,
    View.OnClickListener,
    CheckedDiagnosesListAdapter.DiagnosisListChange,
    AdditionalFactorsForUserListAdapter.AdditionalFactorListChange
{


    // Set in onAttach and cleared in onDetach; getExcludeDiagnosisCodes uses it with !!, so it
    // needs the fragment attached.
    private var listener: DiagnosesListFragmentListener? = null

    private var listView: ListView? = null
    private var selectedListView: ListView? = null

    // Shows selectedDiagnoses in the second list and reports removals through onDiagnosisUnselect.
    private var currSelectedAdapter: CheckedDiagnosesListAdapter? = null
    // Shows digList; in modes other than 0 its currSelectedPosition list holds the picks.
    private var currAdapters : DiagnosesListAdapter? = null
    private var currAddFindingsAdaptr: AdditionalFactorsForUserListAdapter? = null

    // Picks reported to the listener. In mode 0 taps fill it; otherwise doneFragmentWithCallBack
    // rebuilds it from the adapter's currSelectedPosition.
    var selectedDiagnoses  = ArrayList<Diagnosis>()
    // Required number of picks in mode 0; 0 means no limit. Example with 2: the first tap leaves
    // confirm alone, the second shows it, a third tap is ignored, and unselecting one hides
    // confirm again.
    private var diagnosisCount = 0
    // Rows the list currently shows; item clicks index it by position, so it must change together
    // with the adapter's elements.
    lateinit var digList : ArrayList<Diagnosis>
    // Read from diagnose_open_mode. Any non-zero value uses the adapter selection path, and 1
    // keeps only the latest pick.
    private var diagnoseOpenMode = 0

    private var confirmBtn: Button? = null

    lateinit var currContext : Context

    // When true, confirming first asks the server for missed factors instead of reporting the
    // picks at once.
    private var checkDiagnosesFirst = false

    // Sent as "patient" in the check request.
    private var patientId = ""

    lateinit var currView : View

    // True while the missed-factor popup is open; search, row taps, close and confirm do nothing
    // then.
    private var isPopupActive = false

    // Flat list built from the check reply: a diagnosis item followed by its missed factors. The
    // popup adapter and selectedAddFactorItemPosition index into it.
    private var addFactorsList = ArrayList<AddInfoFromUserItemItem>()

    private var selectedAddFactorItem : AddInfoFromUserItemItem? = null
    // -1 means no factor has been chosen for data entry, and submit then does nothing.
    private var selectedAddFactorItemPosition = -1
    // One of the six range keys handled in setActiveAdditionalFactorInsertData, or "" when no tile
    // is chosen.
    private var selectedAddFactorItemMode = ""


    // Removes only the first entry with the same id, then refreshes both lists so the row loses
    // its checked look.
    override fun onDiagnosisUnselect(diagnosis: Diagnosis) {
        for(i in 0..selectedDiagnoses.size-1) {
            if(selectedDiagnoses[i].id == diagnosis.id) {
                selectedDiagnoses.removeAt(i)
                break
            }
        }

        currAdapters?.currSelectedPosition = selectedDiagnoses
        currAdapters?.notifyDataSetChanged()
        currSelectedAdapter?.notifyDataSetChanged()
        // Confirm hides once the count drops below the required number.
        if(diagnosisCount > 0 && diagnosisCount > selectedDiagnoses.size) {
            confirmBtn?.visibility = View.GONE
        }

    }

    // Resets all six range tiles to the unselected drawable and text color, so at most one tile
    // looks active after setActiveAdditionalFactorInsertData runs.
    fun unsetAdditionalFactorInsertData() {
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_0_5)?.setBackground(
            ContextCompat.getDrawable(
                currContext,
                R.drawable.rounded_corners_editbox_blue_lite
            )
        )
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_25_50)?.setBackground(
            ContextCompat.getDrawable(
                currContext,
                R.drawable.rounded_corners_editbox_blue_lite
            )
        )
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_75_95)?.setBackground(
            ContextCompat.getDrawable(
                currContext,
                R.drawable.rounded_corners_editbox_blue_lite
            )
        )
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_5_25)?.setBackground(
            ContextCompat.getDrawable(
                currContext,
                R.drawable.rounded_corners_editbox_blue_lite
            )
        )
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_50_75)?.setBackground(
            ContextCompat.getDrawable(
                currContext,
                R.drawable.rounded_corners_editbox_blue_lite
            )
        )
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_95_100)?.setBackground(
            ContextCompat.getDrawable(
                currContext,
                R.drawable.rounded_corners_editbox_blue_lite
            )
        )

        currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_0_5)?.setTextColor(
            Color.parseColor(
            "#007BFF"))
        currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_25_50)?.setTextColor(
            Color.parseColor(
            "#007BFF"))
        currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_75_95)?.setTextColor(
            Color.parseColor(
            "#007BFF"))
        currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_5_25)?.setTextColor(
            Color.parseColor(
            "#007BFF"))
        currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_50_75)?.setTextColor(
            Color.parseColor(
            "#007BFF"))
        currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_95_100)?.setTextColor(
            Color.parseColor(
            "#007BFF"))
    }

    // The mode is stored even when it matches no branch; then every tile stays unselected.
    fun setActiveAdditionalFactorInsertData(mode: String) {
        unsetAdditionalFactorInsertData()
        selectedAddFactorItemMode = mode
        when(mode) {
            "0_5" ->  {
                currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_0_5)?.setBackground(
                    ContextCompat.getDrawable(
                        currContext,
                        R.drawable.rounded_corners_blue_lite
                    )
                )
                currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_0_5)
                    ?.setTextColor(
                        Color.parseColor(
                            "#FFFFFF"))
            }
            "5_25" -> {
                currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_5_25)?.setBackground(
                    ContextCompat.getDrawable(
                        currContext,
                        R.drawable.rounded_corners_blue_lite
                    )
                )
                currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_5_25)
                    ?.setTextColor(
                        Color.parseColor(
                            "#FFFFFF"))

            }
            "25_50" -> {
                currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_25_50)?.setBackground(
                    ContextCompat.getDrawable(
                        currContext,
                        R.drawable.rounded_corners_blue_lite
                    )
                )
                currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_25_50)
                    ?.setTextColor(
                        Color.parseColor(
                            "#FFFFFF"))

            }
            "50_75" -> {
                currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_50_75)?.setBackground(
                    ContextCompat.getDrawable(
                        currContext,
                        R.drawable.rounded_corners_blue_lite
                    )
                )
                currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_50_75)
                    ?.setTextColor(
                        Color.parseColor(
                            "#FFFFFF"))

            }
            "75_95" -> {
                currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_75_95)?.setBackground(
                    ContextCompat.getDrawable(
                        currContext,
                        R.drawable.rounded_corners_blue_lite
                    )
                )
                currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_75_95)
                    ?.setTextColor(
                        Color.parseColor(
                            "#FFFFFF"))

            }
            "95_100" -> {
                currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_95_100)?.setBackground(
                    ContextCompat.getDrawable(
                        currContext,
                        R.drawable.rounded_corners_blue_lite
                    )
                )
                currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_text_95_100)
                    ?.setTextColor(
                        Color.parseColor(
                            "#FFFFFF"))

            }
        }
    }

    // The diagnosis code comes from the picked diagnosis whose text equals the factor's
    // diagnoseText. The last match wins, and it is "" when none matches. The chosen mode is sent
    // as it stands, including "".
    fun submitAdditionalFactorInsertData() {
        if(selectedAddFactorItemPosition != -1) {
            var diagnoseCode = ""
            for(i in 0..selectedDiagnoses.size-1) {
                if(selectedDiagnoses[i].text == addFactorsList[selectedAddFactorItemPosition].diagnoseText) {
                    diagnoseCode = selectedDiagnoses[i].code
                }
            }

                // Must run before json is read, so the request carries the range and diagnosis
                // code.
                addFactorsList[selectedAddFactorItemPosition].setFactorAddData(
                    selectedAddFactorItemMode,
                    diagnoseCode
                )
                // The item's JSON goes under "data"; until the reply arrives, the insert popup
                // stays open and the item is not marked as added.
                val json = addFactorsList[selectedAddFactorItemPosition].json
                val request = JSONObject()

                request.put("data", json)

                // The callback uses the position captured when the request was sent. It then marks
                // that factor added and goes back to the factor list.
                val savedPosition = selectedAddFactorItemPosition
                AppManager.apiController.post(
                    "save_ai_additional_info",
                    currContext,
                    R.id.gaming_patient_root,
                    request
                ) { response ->
                    addFactorsList[savedPosition].setIsAdded(true)
                    currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).visibility = View.VISIBLE
                    currView.findViewById<View>(R.id.second_opinion_add_factor_insert_data_popup).visibility = View.GONE
                    currAddFindingsAdaptr?.notifyDataSetChanged()
                }
        }
    }


    // Called by the popup adapter when a factor row is tapped. It forgets any earlier range choice
    // and swaps the factor list for the insert-data popup.
    override fun additionalFactorSelected(currFactorItem: AddInfoFromUserItemItem, position: Int) {
        selectedAddFactorItem = currFactorItem
        selectedAddFactorItemPosition = position
        unsetAdditionalFactorInsertData()
        selectedAddFactorItemMode = ""

        currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).visibility = View.GONE
        currView.findViewById<View>(R.id.second_opinion_add_factor_insert_data_popup).visibility = View.VISIBLE
        var titleText = getString(R.string.add_factor_data_insert_title)

        // Both names are wrapped in <b> tags and parsed as HTML below, so they appear bold in the
        // title.
        titleText = titleText.replace("__DIAGNOSE_TEXT__","<b>"+currFactorItem.diagnoseText+"</b>");
        titleText = titleText.replace("__FACTOR_TEXT__","<b>"+currFactorItem.text+"</b>");

        currView.findViewById<StandartRegularTextView>(R.id.quiz_add_factor_data_insert_title).setText(HtmlCompat.fromHtml(titleText, HtmlCompat.FROM_HTML_MODE_LEGACY))

    }


    override fun onClick(view: View?) {
        when(view?.id) {
            // Reports an empty list, not the picks, then closes.
            R.id.diagnosis_close_icon -> {
                if(!isPopupActive) {
                    listener?.onDiagnosisSelect(ArrayList<Diagnosis>())
                    closeFragment()
                }
            }

            // Modes 1 and 2 must first copy the adapter's selection into selectedDiagnoses; other
            // modes already keep it there.
            R.id.confirm_diagnose_btn -> {
                if(!isPopupActive) {
                    if(diagnoseOpenMode == 1 || diagnoseOpenMode == 2) {
                        doneFragmentWithCallBack()
                    } else {
                        closeFragmentWithCallBack();
                    }
                }
            }

            R.id.suggest_diagnose_done_btn -> {
                if(!isPopupActive) {
                    doneFragmentWithCallBack()
                }
            }

            R.id.second_opinion_add_factor_data_description_ok_btn -> {
                currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).visibility = View.VISIBLE
                currView.findViewById<View>(R.id.second_opinion_add_factor_insert_data_description_popup)
                    .visibility = View.GONE
            }

            R.id.additional_info_from_user_more_info -> {
                currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).visibility = View.GONE
                currView.findViewById<View>(R.id.second_opinion_add_factor_insert_data_description_popup)
                    .visibility = View.VISIBLE
            }

            // Closes the missed-factor popup and unblocks the screen, keeping the picks so the
            // user can change them.
            R.id.popup_warning_cancel_btn -> {
                isPopupActive = false
                currView.findViewById<RelativeLayout>(R.id.second_opinion_backroud_disable).visibility =
                    View.GONE
                currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).visibility =
                    View.GONE

            }

            // Reports the picks as they are, even if no factor data was entered.
            R.id.popup_warning_continue_btn -> {
                listener?.onDiagnosisSelect(selectedDiagnoses)
                closeFragment()
            }

          R.id.quiz_add_factor_data_0_5 -> {
                setActiveAdditionalFactorInsertData("0_5")
            }

            R.id.quiz_add_factor_data_25_50 -> {
                setActiveAdditionalFactorInsertData("25_50")
            }

            R.id.quiz_add_factor_data_75_95 -> {
                setActiveAdditionalFactorInsertData("75_95")
            }

            R.id.quiz_add_factor_data_5_25 -> {
                setActiveAdditionalFactorInsertData("5_25")
            }

            R.id.quiz_add_factor_data_50_75 -> {
                setActiveAdditionalFactorInsertData("50_75")
             }

            R.id.quiz_add_factor_data_95_100 -> {
                setActiveAdditionalFactorInsertData("95_100")
             }

            R.id.quiz_add_factor_data_submit_btn -> {
                submitAdditionalFactorInsertData()
            }

            // Goes back to the factor list without saving the chosen range.
            R.id.quiz_add_factor_data_close_icon -> {
                currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).visibility = View.VISIBLE
                currView.findViewById<View>(R.id.second_opinion_add_factor_insert_data_popup).visibility = View.GONE
                currAddFindingsAdaptr?.notifyDataSetChanged()
            }


        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        // Arguments are required here; a missing open mode reads as 0.
        diagnoseOpenMode = this!!.arguments!!.getInt("diagnose_open_mode", )
        super.onCreate(savedInstanceState)
        arguments?.let {
            diagnosisCount  = it.getInt("diagnose_count")

            // patient_id must be present in the arguments, or !! throws.
            patientId = it.getString("patient_id")!!
            // Defaults to false, which is what newInstance leaves.
            checkDiagnosesFirst = it.getBoolean("check_diagnoses_first", false)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_diagnoses_list, container, false)
        currView = view

        val searchBar  = view.findViewById<SearchView>(R.id.search_view_bar)



        var doneBtn  = view.findViewById<MuliRegularTextView>(R.id.suggest_diagnose_done_btn)
        if(diagnoseOpenMode == 0) {
            doneBtn.visibility = View.GONE
        } else {
            doneBtn.visibility = View.GONE
        }

        searchBar.setIconifiedByDefault(false)
        searchBar.requestFocus()
        searchBar.onActionViewExpanded()
        searchBar.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Each change queries the database on the UI thread, leaving out codes the host
            // already holds.
            override fun onQueryTextChange(newText: String?): Boolean {
                if(!isPopupActive) {
                    digList = AppManager.dbmanager.suggestionDiagnoses(newText!!,getExcludeDiagnosisCodes())
                    currAdapters?.setElements(digList)
                }
                return false
            }

        })

        listView = view.findViewById<ListView>(R.id.diagnoses_list_view)

        selectedListView = view.findViewById<ListView>(R.id.selected_diagnoses_list_view)

        confirmBtn = view.findViewById(R.id.confirm_diagnose_btn)
        confirmBtn?.setOnClickListener(this)

        view?.findViewById<ImageView>(R.id.diagnosis_close_icon)?.setOnClickListener(this)


        // Returns whether the keyboard was open and got hidden. A true value tells the list the
        // touch was consumed, so that touch does not reach it.
        listView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val imm: InputMethodManager = currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                return imm.hideSoftInputFromWindow(v!!.windowToken, 0)
            }
        })
        listView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                if(!isPopupActive) {
                    // Position indexes digList, which matches the adapter's rows as long as both
                    // were set from the same query.
                    val selectedDig = digList[position]

                    val imm: InputMethodManager =
                        currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view!!.windowToken, 0);

                    // diagnoseOpenMode
                    // 0 - default open
                    // 1 - onChoose open

                    if (diagnoseOpenMode == 0) {
                        // With a limit set, taps are ignored once it is reached.
                        if (diagnosisCount > 0) {
                            if (diagnosisCount <= selectedDiagnoses.size) {
                                return
                            }
                        }

                        // Duplicates are found by id; a diagnosis already picked is not added
                        // twice.
                        var containDiagnose = false
                        for (i in 0..selectedDiagnoses.size - 1) {
                            if (selectedDig.id == selectedDiagnoses[i].id) {
                                containDiagnose = true
                                break
                            }
                        }

                        if (!containDiagnose) {
                            selectedDiagnoses.add(selectedDig)
                            currSelectedAdapter?.notifyDataSetChanged()
                        }

                        // With diagnosisCount 0, this path never makes confirm visible.
                        if (diagnosisCount > 0) {
                            if (diagnosisCount <= selectedDiagnoses.size) {
                                confirmBtn?.visibility = View.VISIBLE
                            }
                        }

                        currAdapters?.currSelectedPosition = selectedDiagnoses
                        currAdapters?.notifyDataSetChanged()


                    } else {
                        // Clearing first makes mode 1 single-choice: the search below then finds
                        // nothing, so the tapped diagnosis becomes the only pick, even if tapped
                        // twice. In other non-zero modes a tap toggles.
                        if(diagnoseOpenMode == 1) {
                            currAdapters?.currSelectedPosition = ArrayList<Diagnosis>()
                        }

                        var currSelOpt = -1
                        // currSelectedPosition must not be null in these modes, or !! throws.
                        if (currAdapters?.currSelectedPosition?.size!! < 1) {
                            currSelOpt = -1
                        } else {
                            for (i in 0..currAdapters?.currSelectedPosition?.size!! - 1) {
                                if (selectedDig.id == currAdapters?.currSelectedPosition!![i].id) {
                                    currSelOpt = i
                                    break
                                }
                            }
                        }

                        if (currSelOpt == -1) {
                            currAdapters?.currSelectedPosition?.add(selectedDig)
                        } else {
                            if(diagnoseOpenMode == 1) {
                                currAdapters?.currSelectedPosition = ArrayList<Diagnosis>()
                            } else {
                                // Removal uses Diagnosis equality, while the search above matched
                                // by id.
                                currAdapters?.currSelectedPosition?.remove(selectedDig)
                            }
                        }
                        currAdapters?.notifyDataSetChanged()
                        // Shown after any tap, even one that empties the selection;
                        // doneFragmentWithCallBack then does nothing.
                        confirmBtn?.visibility = View.VISIBLE
                    }
                }

            }
        })

        // The first list uses an empty query with the same exclusions.
        digList = AppManager.dbmanager.suggestionDiagnoses("",getExcludeDiagnosisCodes())

        currAdapters = DiagnosesListAdapter(activity!!, digList)
        // The checked-list adapter gets this fragment as its change listener and shows
        // selectedDiagnoses.
        currSelectedAdapter = CheckedDiagnosesListAdapter(activity!!, this, selectedDiagnoses)

        selectedListView!!.adapter = currSelectedAdapter
        listView!!.adapter = currAdapters

        currView.findViewById<LinearLayout>(R.id.second_opinion_add_factor_data_description_ok_btn).setOnClickListener(this)


        currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).findViewById<LinearLayout>(R.id.additional_info_from_user_more_info).setOnClickListener(this)
        var addInfoIcon: ImageView = currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).findViewById(R.id.additional_info_from_user_more_info123_img)

        var infoIcon = AppCompatResources.getDrawable(currContext, R.drawable.icon_info);
        DrawableCompat.setTint(
            DrawableCompat.wrap(infoIcon!!),
            ResourcesCompat.getColor(resources, R.color.activeTab,null));
        // The info icon is tinted with activeTab before it is set as the background.
        addInfoIcon.background = infoIcon

        currView.findViewById<Button>(R.id.popup_warning_cancel_btn).setOnClickListener(this)
        currView.findViewById<Button>(R.id.popup_warning_continue_btn).setOnClickListener(this)


        // The six range tiles, submit and the close icon all go through onClick.
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_0_5)?.setOnClickListener(this)
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_25_50)?.setOnClickListener(this)
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_75_95)?.setOnClickListener(this)
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_5_25)?.setOnClickListener(this)
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_50_75)?.setOnClickListener(this)
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_95_100)?.setOnClickListener(this)
        currView.findViewById<LinearLayout>(R.id.quiz_add_factor_data_submit_btn)?.setOnClickListener(this)


        currView.findViewById<ImageView>(R.id.quiz_add_factor_data_close_icon)?.setOnClickListener(this)


        return view
    }

    // Mode-0 confirm path: report and close, or run the server check first.
    fun closeFragmentWithCallBack() {
        if(!checkDiagnosesFirst) {
            listener?.onDiagnosisSelect(selectedDiagnoses)
            closeFragment()
        } else {
            checkDiagnosis()
        }
    }

    // Codes of diagnoses the host already holds, left out of suggestions so they cannot be picked
    // twice.
    fun getExcludeDiagnosisCodes() : ArrayList<String> {
        val excludeOptions = ArrayList<String>()
        val diagnosisSelectedList = listener!!.getDiagnosisSelectedList()
        for(i in 0..diagnosisSelectedList.size-1) {
            excludeOptions.add(diagnosisSelectedList[i].code)
        }

        return excludeOptions
    }


    // Each pick becomes getJSONForCheck, and the whole list is sent as one string built by the
    // list's toString.
    fun checkDiagnosis() {

        var request = JSONObject()

        val diagnosesForCheck = ArrayList<Any>()
        for (i in 0..selectedDiagnoses.size - 1) {
            diagnosesForCheck.add(selectedDiagnoses[i].getJSONForCheck())
        }

        request.put("patient", patientId)
        request.put("diagnoses", diagnosesForCheck.toString())

        val extraRequest = JSONObject()

        // The reply must not be null, since the callback passes it on with !!.
        AppManager.apiController.post(
            "check_diagnose_factors_for_patient",
            currContext,
            R.id.fragment_diagnosis_root_cnt,
            request,
            extraRequest,
            { response ->
               showPopAddCheckPopup(response!!)
            }
        )
    }

    // Example: [{diagnose:{name:"D1"}, missed_factors:[f1, f2]}] gives three items: D1 with flag
    // true, then f1 and f2 with flag false, each tagged "D1". Entries without "diagnose" are
    // skipped, and every array element must be a JSONObject or the cast throws.
    fun showPopAddCheckPopup(response: JSONObject) {

        // Starts fresh, so results from an earlier check do not remain.
        addFactorsList = ArrayList<AddInfoFromUserItemItem>()

        if (response.has("array")) {
            val optionsFiningsArray = response.getJSONArray("array")

            for (i in 0..optionsFiningsArray.length() - 1) {
                val userOptionDiagnose = optionsFiningsArray.get(i) as JSONObject
                if (userOptionDiagnose.has("diagnose")) {
                    val diagnose = userOptionDiagnose.getJSONObject("diagnose")
                    var currAddFactorItem =
                        AddInfoFromUserItemItem(
                            diagnose,
                            true
                        )
                    addFactorsList.add(currAddFactorItem)

                    if (userOptionDiagnose.has("missed_factors")) {
                        val missedFatcorArray =
                            userOptionDiagnose.getJSONArray("missed_factors")
                        for (k in 0..missedFatcorArray.length() - 1) {
                            val currMissedFactor = missedFatcorArray.get(k) as JSONObject
                            currAddFactorItem = AddInfoFromUserItemItem(
                                currMissedFactor,
                                false,
                                diagnose.getString("name")
                            )
                            addFactorsList.add(currAddFactorItem)
                        }
                    }
                }
            }

        }


        // With nothing missing, the picks are reported and the fragment closes right away.
        if(addFactorsList.size > 0) {
            isPopupActive = true
            currView.findViewById<RelativeLayout>(R.id.second_opinion_backroud_disable).setVisibility(
                View.VISIBLE)
            currView.findViewById<View>(R.id.second_opinion_add_factor_list_popup).visibility = View.VISIBLE

            currAddFindingsAdaptr = AdditionalFactorsForUserListAdapter(
                currContext as Activity,
                addFactorsList, this
            )
            currView.findViewById<NonScrollListView>(R.id.additional_info_findings_list).adapter = currAddFindingsAdaptr
        } else {
            listener?.onDiagnosisSelect(selectedDiagnoses)
            closeFragment()
        }


    }

    // Does nothing when the adapter holds no picks. Otherwise it replaces selectedDiagnoses with a
    // new list copied from the adapter, then reports or checks it.
    fun doneFragmentWithCallBack() {
        if(currAdapters?.currSelectedPosition?.size!! > 0) {
            selectedDiagnoses = ArrayList<Diagnosis>()
            for(i in 0..currAdapters?.currSelectedPosition?.size!!-1) {
                selectedDiagnoses.add(currAdapters?.currSelectedPosition!![i])
            }

            if(!checkDiagnosesFirst) {
                listener?.onDiagnosisSelect(selectedDiagnoses)
                closeFragment()
            } else {
                checkDiagnosis()
            }

        }
    }

    // Hides the keyboard and removes this fragment through the host activity's fragment manager.
    // Any exception, such as a missing view or a host that is not a FragmentActivity, is
    // swallowed, and the fragment then stays in place.
    fun closeFragment() {
        try {
            val imm: InputMethodManager = currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.windowToken, 0);

            val fManager = (currContext as FragmentActivity).supportFragmentManager
            val trans = fManager.beginTransaction()
            trans.remove(this)
            // Allowed even after the host saved its state; the removal can then be lost if the
            // activity is restored.
            trans.commitAllowingStateLoss()
        } catch (e: Exception) {

        }
    }

    // A host that does not implement DiagnosesListFragmentListener is rejected here.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DiagnosesListFragmentListener) {
            listener = context
            currContext = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun onButtonPressed(uri: Uri) {
    }

    // getDiagnosisSelectedList feeds the exclusion list; onDiagnosisSelect receives the picks, or
    // an empty list when the close icon is used.
    interface DiagnosesListFragmentListener {
        fun onDiagnosisSelect(diagnoses: ArrayList<Diagnosis>)
        fun getDiagnosisSelectedList(): ArrayList<Diagnosis>

    }

    companion object {

        @JvmStatic
        fun newInstance(count: Int) = DiagnosesListFragment().apply {
            arguments = Bundle().apply {
                putInt("diagnose_count", count)
                putString("patient_id", "")
            }
        }
    }


}
