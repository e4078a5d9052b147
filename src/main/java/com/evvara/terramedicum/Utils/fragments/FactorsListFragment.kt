/*
 * A fragment for finding and picking one finding (a FactorTerm) for the current patient, either by
 * typing a search or by drilling down from a grid of root panels. Typed text triggers a delayed
 * background database query, and every result list goes into one shared FactorsListArrayAdapter.
 * Drill-down keeps simpleViewLevel and simpleViewTitleStack in step, with the level always one
 * more than the stack size. Tapping a priced term selects it in the adapter unless the patient's
 * anamnesis already holds a matching code. The confirm button hands the selected term to the host
 * activity and removes the fragment. onAttach must run first, because it sets currContext, which
 * nearly every method uses.
 */
package com.evvara.terramedicum.Utils.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.Models.PanelItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Adapters.FactorsListArrayAdapter
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import example.javatpoint.com.kotlincustomlistview.CheckedFactorsListAdapter
import example.javatpoint.com.kotlincustomlistview.FactorPanelsRootListAdapter

class FactorsListFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach. closeFragmentWithCallBack reports the chosen term
     * through it, and does nothing through it while it is null.
     */
    private var listener: FactorsListFragmentListener? = null
    /**
     * Holds one panel title per level below the root. The last entry is the header text, and the
     * filter used when that panel is shown again.
     */
    private var simpleViewTitleStack : ArrayList<String> = ArrayList()
    /**
     * Assigned only in onAttach, and only when the host implements FactorsListFragmentListener. It
     * is cast to Activity to post work back to the UI thread.
     */
    lateinit var currContext: Context
    var cursor : Cursor? = null
    private var currAdapters : FactorsListArrayAdapter? = null
    /**
     * True from the moment searchFactors schedules a query until its results are applied. While it
     * is true, text changes start no new search; the finished search re-runs if the text moved on
     * meanwhile.
     */
    var searchPending : Boolean = false
    private var listView : ListView? = null
    /**
     * Level 1 means the root grid is showing. Each drill-down increments it and back decrements
     * it, and getLevelPanels receives it.
     */
    private var simpleViewLevel : Int = 1
    /**
     * While true, openOrderFindingsPopup does nothing and taps on priced terms are ignored. The
     * remove and confirm-order buttons clear it.
     */
    private var popupActive : Boolean = false

    lateinit var currView : View

    /**
     * Dispatches on the clicked view's id. Remove and confirm-order act the same way: clear the
     * popup flag, recompute the confirm button from the adapter's selection, then hide the popup.
     */
    override fun onClick(p0: View?) {
        when(p0?.id) {
            R.id.search_view_bar_cancel_str -> {
                closeFragment()
            }
            R.id.confirm_diagnose_btn -> {
                closeFragmentWithCallBack()
            }
            R.id.remove_ordered_btn -> {
                popupActive = false
                showConfirmBtn()
                removeFactorsPopup()
            }
            R.id.confirm_order_btn -> {
                popupActive = false
                showConfirmBtn()
                removeFactorsPopup()
            }

            R.id.ok_finding_tip_btn -> {
                currView.findViewById<View>(R.id.tip_finding_box).visibility = View.GONE
                currView.findViewById<ImageView>(R.id.tip_finding_arrow).visibility = View.GONE
                // Persisting false stops searchFactors and the panel views from showing the tip
                // again.
                AppManager.prefs.findingsDisclaimer = false
            }
            R.id.simple_view_navigation_back -> {

                backSimpleFactorView()

            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Waits 750 ms on the calling thread's looper, then runs a new thread that filters the adapter
     * and queries dbmanager. The query uses the search text and the quiz gender in lower case.
     * Results, and the loading screen change, are applied through runOnUiThread.
     */
    fun searchFactors() {
        val sView  = currView.findViewById<View>(R.id.search_view_bar) as SearchView
        val containerLoaderView  = currView.findViewById<ConstraintLayout>(R.id.factors_loading_screen)

        searchPending = true
        // Debounce typing: query the database on a background thread after a short delay
        Handler().postDelayed({
            Thread({

                // The text is read after the delay, so the query uses whatever was typed by then,
                // not the keystroke that started it.
                val currText  = sView.query.toString()

                currAdapters?.setFilter(currText)

                var currList = AppManager.dbmanager.getFactorsTableList(currText,AppManager.quiz.gender.toLowerCase())


                (currContext as Activity).runOnUiThread {
                    // Only an empty result for empty text restores browsing: the root grid at
                    // level 1, otherwise the current panel. Example: clearing the search at level
                    // 3 with titles [A, B] reshows panel B.
                    if (currList.size <= 0 && currText.length <= 0) {
                        if (simpleViewLevel == 1)
                        {
                            showSimpleFactorViewRoot()
                        } else {
                            showSimpleFactorView(simpleViewTitleStack[simpleViewTitleStack.size-1])
                        }
                    } else {
                        // Any other outcome, including results for empty text, hides the grid and
                        // panel navigation and shows the list.
                        currView.findViewById<GridView>(R.id.root_category_grid_view).visibility = View.GONE
                        currView.findViewById<ImageView>(R.id.simple_view_navigation_back).visibility = View.GONE
                        currView.findViewById<StandartRegularTextView>(R.id.simple_view_navigation_txt).visibility = View.GONE
                        if (AppManager.prefs.findingsDisclaimer == true)
                        {
                            currView.findViewById<View>(R.id.tip_finding_box).visibility = View.VISIBLE
                            currView.findViewById<ImageView>(R.id.tip_finding_arrow).visibility = View.VISIBLE
                        }
                        currAdapters?.setElements(currList!!)
                    }
                }

                (currContext as Activity).runOnUiThread {
                    // This block is posted after the results block, so it runs after them.
                    // Example: "a" is queried and the user types "ab" meanwhile; onQueryTextChange
                    // skipped "ab", but here "ab" differs from "a", so a new search starts.
                    searchPending = false
                    if (sView.query.toString() != currText)
                    {
                        searchFactors()
                    } else {
                       try {
                           containerLoaderView?.visibility = View.GONE
                       } catch(e : Exception) {

                       }
                    }
                }
            }).start()
        },750)
    }

    /**
     * Requires currContext from onAttach and a non-null activity. It caches the popup views,
     * routes clicks to onClick, installs the adapter and opens on the root grid.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v : View = inflater.inflate(R.layout.fragment_factors_list, container, false)
        val search = v.findViewById<View>(R.id.search_view_bar) as SearchView
        val containerLoaderView  = v.findViewById<ConstraintLayout>(R.id.factors_loading_screen)

        // Keeps the search field expanded instead of collapsed to an icon.
        search.isIconifiedByDefault = false
        searchPending = false
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView default.
                return false
            }
            override fun onQueryTextChange(newText: String): Boolean {
                // Only the first change of a typing burst starts a search; later ones are picked
                // up by the re-check in searchFactors.
                if (searchPending == false)
                {
                    searchFactors()
                }
                return false
            }
        })

        currView = v
        listView = v.findViewById(R.id.factors_list_view)
        factorsListViewCont = v.findViewById(R.id.order_factors_cont)
        factorsListView = v.findViewById(R.id.factors_list)
        removeFactors = v.findViewById(R.id.remove_ordered_btn)
        confirmBtn = v.findViewById(R.id.confirm_diagnose_btn)
        confirmOrderBtn = v.findViewById(R.id.confirm_order_btn)

        removeFactors?.setOnClickListener(this)
        confirmBtn?.setOnClickListener(this)
        confirmOrderBtn?.setOnClickListener(this)

        v.findViewById<ImageView>(R.id.simple_view_navigation_back)?.setOnClickListener(this)

        v.findViewById<MuliRegularRoundedButton>(R.id.ok_finding_tip_btn)!!.setOnClickListener(this)

        cost_name = v.findViewById(R.id.cost_name)
        order_name = v.findViewById(R.id.order_name)
        v.findViewById<MuliRegularTextView?>(R.id.search_view_bar_cancel_str)?.setOnClickListener(this)

        // The listener returns hideSoftInputFromWindow's result, so a touch that actually closes
        // the keyboard is reported as consumed.
        listView?.setOnTouchListener { v, event ->
            val imm: InputMethodManager = currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }

        // Views without a FactorTerm tag are ignored. A simple panel drills one level deeper, and
        // a term with a nonzero price is selected while no popup is open.
        listView?.setOnItemClickListener { parent, view, position, id ->
            if(view.getTag(R.id.term_factor_tag)!=null) {
                var factorTerm = view.getTag(R.id.term_factor_tag) as FactorTerm
                var isSimplePanel : Boolean = factorTerm.isSimplePanel
                if (isSimplePanel) {
                    simpleViewLevel++
                    simpleViewTitleStack.add(factorTerm.panelInfo?.text!!)
                    showSimpleFactorView(simpleViewTitleStack[simpleViewTitleStack.size-1])
                } else if (factorTerm.price!=0f && popupActive==false) {
                    var anamnesis = AppManager.currPatientAnamnesisAnswers
                    var ii = -1
                    // Look for a finding already recorded with a matching code
                    for(i1 in 0..anamnesis.size-1) {
                        var f1 = anamnesis[i1]

                        if ((f1.code==factorTerm.code && f1.code.length>0 && factorTerm.code.length>0)
                            || (f1.factorCode==factorTerm.code && f1.factorCode.length>0 && factorTerm.code.length>0)
                            || (f1.code==factorTerm.factorCode && f1.code.length>0 && factorTerm.factorCode.length>0)
                            || (f1.factorCode==factorTerm.factorCode && f1.factorCode.length>0 && factorTerm.factorCode.length>0))
                        {
                            ii = i1
                            break
                        }
                    }

                    // With no match, the term is marked selected at this position and the confirm
                    // button is re-evaluated.
                    if (ii==-1) {
                        val imm: InputMethodManager = currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                        currAdapters?.setSelectedId(factorTerm, position)
                        showConfirmBtn()
                    } else {
                        var message = currContext.getString(R.string.you_already_have_finding)
                        // The replace is case-sensitive, so only the exact placeholder text is
                        // swapped for the term's text.
                        message = message.replace("__FINDING_NAME__",factorTerm.text, false)
                        var mb = AlertDialog.Builder(currContext).setTitle(getString(R.string.sorry)).setMessage(message).setNegativeButton("Ok",null).create()
                        mb.show()
                    }
                }
            }
        }

        // Created empty; search, panel and MCQ results all replace this one instance's elements
        // through setElements.
        currAdapters = FactorsListArrayAdapter(activity!!,ArrayList<FactorTerm>(),currContext,this@FactorsListFragment)
        listView!!.adapter = currAdapters

        showSimpleFactorViewRoot()
        return v
    }

    /**
     * Shows the root panels from dbmanager in the grid. An extra PanelItem is appended only when
     * MCQ is available and factorsMCQList is non-empty.
     */
    fun showSimpleFactorViewRoot() {
        var grid = currView.findViewById<GridView>(R.id.root_category_grid_view)
        grid.visibility = View.VISIBLE
        var rootPanels = AppManager.dbmanager.rootPanels
        if (AppManager.quiz.isMCQAvailble) {
            if (AppManager.quiz.factorsMCQList.size>0) {
                rootPanels.add(PanelItem(currContext))
            }
        }
        currView.findViewById<GridView>(R.id.root_category_grid_view)?.adapter = FactorPanelsRootListAdapter(currContext as Activity,rootPanels)
        // A root tap resets the navigation to level 2 with a single title. A panel labelled "mcq"
        // loads the MCQ terms, and any other panel loads its level panels.
        currView.findViewById<GridView>(R.id.root_category_grid_view)?.setOnItemClickListener { parent, view, position, id ->
            simpleViewLevel = 2
            simpleViewTitleStack = ArrayList<String>()
            simpleViewTitleStack.add(rootPanels[position].level1)
            if (rootPanels[position].level1Label == "mcq") {
                getMCQList()
            } else {
                showSimpleFactorView(rootPanels[position].level1)
            }
        }
    }

    /**
     * Clears the list at once, then loads terms for the MCQ codes. The load is deferred 1 ms, and
     * its thread posts straight back, so the database call runs on the UI thread after the header
     * updates below.
     */
    fun getMCQList() {
        var mcqList = AppManager.quiz.factorsMCQList

        currAdapters?.setElements(ArrayList<FactorTerm>())

        Handler().postDelayed({
            Thread(Runnable {
                (currContext as Activity).runOnUiThread {

                    val terms = AppManager.dbmanager.loadFactorsByCodesTerm(mcqList)

                    currAdapters?.setElements(terms)

                    listView?.scrollTo(0,0)
                }

            }).start()
        },1L)

        // Scrolls to the top now and again after the terms arrive.
        listView?.scrollTo(0,0)

        if (AppManager.prefs.findingsDisclaimer==true) {
            currView.findViewById<View>(R.id.tip_finding_box).visibility = View.VISIBLE
            currView.findViewById<ImageView>(R.id.tip_finding_arrow).visibility = View.VISIBLE
        }

        confirmBtn?.visibility = View.GONE

        view?.findViewById<GridView>(R.id.root_category_grid_view)?.visibility = View.GONE

        view?.findViewById<StandartRegularTextView>(R.id.simple_view_navigation_txt)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.simple_view_navigation_back)?.visibility = View.VISIBLE

        // The header is the last title, parsed as HTML; the ""+ turns it into a String.
        view?.findViewById<StandartRegularTextView>(R.id.simple_view_navigation_txt)?.text = HtmlCompat.fromHtml(""+simpleViewTitleStack[simpleViewTitleStack.size-1], HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * The level is decremented first, so removeAt(level-1) drops the last title. Example: level 3
     * with [A, B] becomes level 2 with [A] and shows A; from level 2 the stack empties and the
     * root grid returns.
     */
    fun backSimpleFactorView() {
        simpleViewLevel--
        simpleViewTitleStack.removeAt(simpleViewLevel-1)
        if (simpleViewLevel == 1)
        {
            showSimpleFactorViewRoot()
        } else {
            showSimpleFactorView(simpleViewTitleStack[simpleViewTitleStack.size-1])
        }
    }
    /**
     * filter is a panel title, and getLevelPanels also receives simpleViewLevel, so callers update
     * the level first. Loading is deferred to the UI thread the same way as in getMCQList.
     */
    fun showSimpleFactorView(filter : String) {
        currAdapters?.setElements(ArrayList<FactorTerm>())

        Handler().postDelayed({
            Thread(Runnable {
                (currContext as Activity).runOnUiThread {

                    val terms = AppManager.dbmanager.getLevelPanels(filter,simpleViewLevel)

                    currAdapters?.setElements(terms)

                    listView?.scrollTo(0,0)
                }

            }).start()
        },1L)

        if (AppManager.prefs.findingsDisclaimer==true) {
            currView.findViewById<View>(R.id.tip_finding_box).visibility = View.VISIBLE
            currView.findViewById<ImageView>(R.id.tip_finding_arrow).visibility = View.VISIBLE
        }

        confirmBtn?.visibility = View.GONE

        view?.findViewById<GridView>(R.id.root_category_grid_view)?.visibility = View.GONE

        view?.findViewById<StandartRegularTextView>(R.id.simple_view_navigation_txt)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.simple_view_navigation_back)?.visibility = View.VISIBLE

        view?.findViewById<StandartRegularTextView>(R.id.simple_view_navigation_txt)?.text = HtmlCompat.fromHtml(""+simpleViewTitleStack[simpleViewTitleStack.size-1], HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
    /**
     * These popup and cost views are looked up in onCreateView and stay null until then.
     */
    private var factorsListViewCont : RelativeLayout? = null
    private var factorsListView : ListView? = null
    private var removeFactors : ImageView? = null
    private var confirmBtn : Button? = null
    private var confirmOrderBtn : Button? = null
    private var cost_name : MuliRegularTextView? = null
    private var order_name : StandartRegularTextView? = null
    private var isSimpleViewHiden : Boolean = false

    /**
     * Shows the term's factors in a checked list and tells the adapter which factor was updated.
     * It hides the confirm button and blocks reopening until the popup flag is cleared. The cost
     * line appears only for a price above 0. Example: price 12.5 shows the total_cost string
     * followed by "12.5"; price 0 hides the line.
     */
    fun openOrderFindingsPopup(factorTerm: FactorTerm) {
        if (popupActive==false) {
            val totalCost = factorTerm.price
            if (totalCost > 0) {
                cost_name?.visibility = View.VISIBLE
                cost_name?.setText(getString(R.string.total_cost) + totalCost)
            } else {
                cost_name?.visibility = View.GONE
            }
            factorsListViewCont?.visibility = View.VISIBLE
            val factors = factorTerm.getFactors()
            order_name?.setText(factorTerm.text)

            factorsListView!!.adapter = CheckedFactorsListAdapter(activity!!, factors)
            currAdapters?.updateSelectedFactor(factorTerm)
            confirmBtn?.visibility = View.GONE

            popupActive = true
        }
    }

    /**
     * getSelectedTerm must not return null here, or the !! throws. The button hides only when the
     * id equals 99999999 and showText is empty; any other selection shows it.
     */
    fun showConfirmBtn() {
        var selectedTerm = currAdapters?.getSelectedTerm()
        if (selectedTerm!!.getId()==99999999 && selectedTerm.showText.length<=0) {
            confirmBtn?.visibility = View.GONE
        } else {
            confirmBtn?.visibility = View.VISIBLE
        }
    }

    fun removeFactorsPopup() {
        factorsListViewCont?.visibility = View.GONE
    }

    /**
     * Reports the adapter's current selection to the host before removing the fragment.
     */
    fun closeFragmentWithCallBack() {
        currAdapters!!.getSelectedTerm().getFactors()
        listener?.onFactorSelect(currAdapters!!.getSelectedTerm())
        closeFragment()
    }

    /**
     * Needs an attached fragment with a view, since context and view are dereferenced. It hides
     * the keyboard, then commits a removal of this fragment in the host's supportFragmentManager.
     */
    fun closeFragment() {
        val imm: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)

        var transition = (context as FragmentActivity).supportFragmentManager.beginTransaction()
        transition.remove(this)
        transition.commit()
    }

    /**
     * A host that does not implement FactorsListFragmentListener makes attaching throw, so
     * currContext is never left unset on a successful attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FactorsListFragmentListener) {
            listener = context
            currContext = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Only the listener is dropped; currContext keeps the old host.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The host receives the term chosen when the confirm button is pressed.
     */
    interface FactorsListFragmentListener {
        fun onFactorSelect(factor : FactorTerm)
    }

    fun onButtonPressed(uri: Uri) {
    }

}
