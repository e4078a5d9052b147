/*
 * Shows a searchable list of factor terms and lets the user pick one to add to the current case.
 * Typing calls searchFactors, which waits 500 ms, queries AppManager.dbmanager on a worker thread
 * with the query and the patient's gender, and posts the rows back to the shared
 * NewTermsListAdapter on the UI thread. The searchPending flag stops typing from starting a second
 * search while one is pending; if the text changed during the query, the search runs again.
 * Tapping a term checks the patient anamnesis for a factor with the same code, then either selects
 * the term and shows the confirm button or shows an alert. Confirm hands the adapter's selected
 * term to the host listener and removes the fragment; onAttach must run first because it sets both
 * the listener and currContext.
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
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Adapters.NewTermsListAdapter
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import java.util.ArrayList

/**
 * A simple [Fragment] subclass.
 * Activities that create an instance of this fragment must implement
 * the [AdditionalTermsListFragment.AddTermsListFragmentListener] interface
 * to handle interaction events.
 */
class AdditionalTermsListFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so after detaching the selection callback is
     * skipped.
     */
    private var listener: AddTermsListFragmentListener? = null

    private var listView:                       ListView?   = null
    private var confirmBtn:                     Button?     = null

    /**
     * Created in onCreateView; holds the filter, the shown rows and the selected term that
     * showConfirmBtn and closeFragmentWithCallBack read.
     */
    private var currAdapters:                   NewTermsListAdapter?= null
    /**
     * Assigned in onCreateView, so searchFactors called before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currView                                   : View
    /**
     * Set in onAttach only when the host implements the listener; searchFactors casts it to
     * Activity to post results back.
     */
    lateinit var currContext                                : Context

    /**
     * While true, taps on list rows are ignored.
     */
    private var popupActive:                    Boolean     = false
    var cursor                                  : Cursor?   = null
    /**
     * True from when a search is scheduled until its result has been handled on the UI thread.
     */
    var searchPending                           : Boolean   = false

    /**
     * Cancel closes without reporting anything; the confirm button reports the selected term
     * first.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.add_term_search_view_bar_cancel_str -> closeFragment()
            R.id.add_term_confirm_diagnose_btn -> closeFragmentWithCallBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Example: typing "a" starts a search, and a quick "b" is ignored because one is pending.
     * After 500 ms the worker reads "ab" and queries with it. If "c" arrives during the query, the
     * UI step sees "abc" != "ab" and runs searchFactors again, keeping the loading screen up.
     */
    fun searchFactors(){
        val searchInput                     = currView.findViewById<SearchView>(R.id.add_term_search_view_bar)
        val loadingScreen                   = currView.findViewById<ConstraintLayout>(R.id.add_term_factors_loading_screen)

        searchPending                       = true

        // Debounce the query, then load the matching factors off the UI thread
        Handler().postDelayed({
            Thread(Runnable {
                // Read after the delay, so keystrokes made during the 500 ms wait are part of this
                // search.
                val searchText              = searchInput.query.toString()

                currAdapters?.setFilter(searchText)

                val dbmanager               = AppManager.dbmanager

                // The case JSON must hold personal_data with a gender string; org.json getters
                // throw when a key is missing, and then the worker stops before the list is
                // updated.
                val gender                  = AppManager.currCaseData.getJSONObject("personal_data")?.getString("gender")

                val currList                = dbmanager.let {
                    dbmanager.getFactorsTableList(
                        searchText,
                        gender!!,
                        "1"
                    )
                }

                (currContext as Activity).runOnUiThread(object : Runnable {
                    // The two posts run in order on the UI thread, so the new rows are in the
                    // adapter before searchPending is cleared.
                    override fun run() {
                        currAdapters?.setElements(currList!!)
                    }
                })

                (currContext as Activity).runOnUiThread(object : Runnable {
                    override fun run() {
                        searchPending       = false

                        // The query changed while searching: search again
                        if (searchInput.query.toString() != searchText) searchFactors()
                        else {
                            // Hidden only when no rerun is needed, so the loading screen stays
                            // visible across chained searches.
                            try {loadingScreen?.visibility = View.GONE} catch (exc: Exception) {}
                        }

                    }
                })
            }).start()
        }, 500)
    }

    /**
     * The list starts empty; no search runs until the first text change.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view                            = inflater.inflate(R.layout.fragment_additional_terms_list, container, false)
        val searchView                      = view.findViewById<SearchView>(R.id.add_term_search_view_bar)
        val loadingScreen                   = view.findViewById<ConstraintLayout>(R.id.add_term_factors_loading_screen)

        searchView.isIconifiedByDefault = false
        searchView.requestFocus()
        searchView.onActionViewExpanded()
        // A new view starts with no search pending, so its first keystroke can start one.
        searchPending                       = false

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Changes while a search is pending are not lost: the pending search reads the
                // latest text after its delay or reruns on a mismatch.
                if (!searchPending){
                    loadingScreen!!.visibility  = View.VISIBLE
                    searchFactors()
                }

                return false
            }
        })

        currView                            = view
        listView                            = view.findViewById(R.id.add_term_factors_list_view)
        confirmBtn                          = view.findViewById(R.id.add_term_confirm_diagnose_btn)
        confirmBtn?.setOnClickListener(this)
        val cancelBtn                       = view.findViewById<MuliRegularTextView>(R.id.add_term_search_view_bar_cancel_str);
        cancelBtn?.setOnClickListener(this)

        listView?.setOnItemClickListener(object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                var currView = view
                // Each row view must carry its FactorTerm under term_factor_tag, or this cast
                // throws.
                var term                    = currView.getTag(R.id.term_factor_tag) as FactorTerm
                if (popupActive) return

                // Index of a factor in the anamnesis that already matches the term, or -1
                var i                       = 0
                var tag                     = -1
                val len1                    = AppManager.currPatientAnamnesis.size
                while(i < len1) {
                    val f                   = AppManager.currPatientAnamnesis[i] as Factor
                    // Matches on either term.code or term.factorCode, and empty codes never match.
                    // Example: a factor with code "A12" matches a term whose code is "" and whose
                    // factorCode is "A12".
                    if ((f.code == term.code && f.code.isNotEmpty() && term.code.isNotEmpty()) || (f.code == term.factorCode && f.code.isNotEmpty() && term.factorCode.isNotEmpty())){
                        tag                 = i
                        break
                    }
                    i                       = i + 1
                    tag                     = -1
                }

                // No existing factor: hide the keyboard, mark the row as selected in the adapter,
                // then update the confirm button from that selection.
                if (tag == -1) {
                    val inputManager        = currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                    inputManager.hideSoftInputFromWindow(currView.windowToken, 0);

                    currAdapters?.setSelectedId(term, position)
                    showConfirmBtn()
                } else {
                    val title               = currContext.resources.getString(R.string.you_already_have_finding)
                    // Case-sensitive replacement of the placeholder with the term's text.
                    val formatTitle         = title.replace("__FINDING_NAME__", term.text, false)

                    AlertDialog.Builder(currContext)
                        .setTitle(getString(R.string.sorry))
                        .setMessage(formatTitle)
                        .setNegativeButton("Ok", null)
                        .create()
                        .show()
                }
            }
        })

        val terms                           = ArrayList<FactorTerm>()
        // activity!! requires the fragment to be attached at this point.
        val adapters                        = NewTermsListAdapter(activity!!, terms, currContext)

        currAdapters                        = adapters
        listView!!.adapter                  = adapters

        return view
    }

    /**
     * Called after each tap that selects a term.
     */
    fun showConfirmBtn(){
        var term                            = currAdapters?.selectedTerm
        val isTypeFour                      = term?.type == "4"

        // The confirm button shows only for a selected term with an id (getId gives 99999999 for
        // none). If the adapter is null, the term!! here throws.
        if (term!!.getId() != 99999999) confirmBtn?.visibility = View.VISIBLE
        else                confirmBtn?.visibility  = View.GONE
    }

    /**
     * Needs the adapter created; the listener receives the term before the fragment is removed.
     */
    fun closeFragmentWithCallBack() {
        val factorTerm                      = currAdapters!!.selectedTerm
        val factorId                        = factorTerm.getFactors()

        listener?.onAddTermSelect(currAdapters!!.selectedTerm)
        closeFragment()
    }

    fun closeFragment(){
        // Needs a context and a created view; otherwise the cast or view!! throws.
        val inputMethorManager              = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethorManager                  .hideSoftInputFromWindow(view!!.windowToken, 0);

        // A plain commit throws IllegalStateException if the host has already saved its state.
        val transaction                     = (context as FragmentActivity).supportFragmentManager.beginTransaction()
        transaction.remove(this);
        transaction.commit();
    }

    fun onButtonPressed(uri: Uri) {
    }

    /**
     * A host that does not implement AddTermsListFragmentListener is rejected here, before any
     * view is built.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AddTermsListFragmentListener) {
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface AddTermsListFragmentListener {
        /**
         * Receives the term chosen when the user confirms.
         */
        fun onAddTermSelect(factor: FactorTerm)
    }

}
