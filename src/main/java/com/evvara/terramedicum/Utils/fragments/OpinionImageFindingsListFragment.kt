/*
 * Lets the user search image findings for one gender and build a list of chosen findings, then
 * hands that list back to the hosting activity. onAttach requires the activity to implement the
 * listener interface. onCreate reads the gender and a JSON array of items already selected from
 * the arguments. onCreateView wires a search box that re-queries AppManager.dbmanager, a results
 * list whose taps add to selectedFindings, and a second list that shows selectedFindings and
 * reports unselects back here. Confirm sends the selection to the listener and back sends null;
 * both then remove the fragment in a transaction.
 */
package com.evvara.terramedicum.Utils.fragments

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.ImageOpinionFindingItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Adapters.ImageOpinionListAdapter

import example.javatpoint.com.kotlincustomlistview.CheckedImageOpinionsListAdapter

import org.json.JSONArray
import org.json.JSONObject

class OpinionImageFindingsListFragment: Fragment(), View.OnClickListener, CheckedImageOpinionsListAdapter.ChackedImageOpinionListChange {


    private var listView: ListView? = null
    private var selectedListView: ListView? = null
    private var listener: OpinionImageListFragmentListener? = null
    /**
     * Current search results. Item clicks index into this list by position, so it must match what
     * the results adapter shows, which is why every query also passes it to setNewData.
     */
    private var tmpfindingsList: ArrayList<ImageOpinionFindingItem> = arrayListOf()
    private var currAdapters: ImageOpinionListAdapter? = null
    private var currSelectedAdapter: CheckedImageOpinionsListAdapter? = null
    lateinit var currContext: Context
    var cursor: Cursor? = null
    var currGender: String = ""
    /**
     * Shared by reference with currSelectedAdapter, so edits here appear once notifyDataSetChanged
     * runs; entries are matched by id.
     */
    var selectedFindings = arrayListOf<ImageOpinionFindingItem>()
    private var confirmBtn: Button? = null

    /**
     * Removes the first selected entry with the same id, and does nothing to the list if there is
     * none. The confirm button is shown even when the selection becomes empty.
     */
    override fun onImageOpitionUnselect(diagnosis: ImageOpinionFindingItem) {
        val item = selectedFindings.indexOfFirst { it.id == diagnosis.id}
        if (item >= 0) {
            selectedFindings.removeAt(item)
        }
        confirmBtn?.visibility = View.VISIBLE
        currSelectedAdapter?.notifyDataSetChanged()
    }

    /**
     * Any view id other than the two buttons is ignored.
     */
    override fun onClick(view: View?) {

        val viewId = view?.id
        when(viewId) {
            R.id.back_arrow_image_opinion_select -> {
                this.listener?.onOpinionImageFindingsSelect(null)
                closeFragment()
            }
            R.id.confirm_image_opinion_select_btn -> {
                closeFragmentWithCallBack()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Both arguments must be present, or the !! calls throw. selected_items must be JSON array
        // text; for example "[]" leaves selectedFindings empty.
        currGender = arguments?.getString("gender")!!
        val selectedItems = arguments?.getString("selected_items")!!
        val arr = JSONArray(selectedItems)
        if(arr.length() > 0) {
            for (i in 0..arr.length() - 1){
                // Each element is cast to JSONObject, so an element of any other type throws.
                val jsonObject = arr[i] as JSONObject
                val item = ImageOpinionFindingItem(jsonObject)
                selectedFindings.add(item)
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_image_opininons_list, container, false)
        val searchView: SearchView = view.findViewById(R.id.search_view_bar)
        searchView.setIconifiedByDefault(false)
        searchView.requestFocus()
        searchView.onActionViewExpanded()
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Each text change replaces the results with a fresh query for that text and the
                // gender read in onCreate.
                tmpfindingsList = AppManager.dbmanager.getImageFindingsTableCursor(newText!!, currGender)
                currAdapters?.setNewData(tmpfindingsList)

                // Returning false lets the SearchView also run its default handling.
                return false
            }

            override fun onQueryTextSubmit(p0: String?): Boolean {
                return false
            }
        })
        listView = view.findViewById(R.id.image_opinion_select_list_view)
        selectedListView = view.findViewById(R.id.selected_image_opinion_select_list_view)
        confirmBtn = view.findViewById<Button>(R.id.confirm_image_opinion_select_btn)
        confirmBtn?.setOnClickListener(this)
        val currconfirmBtn = confirmBtn
        val backBtn = view.findViewById<ImageView>(R.id.back_arrow_image_opinion_select)
        backBtn?.setOnClickListener(this)


        listView?.setOnItemClickListener { adapterView, itemView, i, _ ->

            val item = tmpfindingsList[i]
            // Tapping an item whose id is already selected does nothing, so the selection never
            // gains a duplicate id from this list.
            val itemToCheck = this.selectedFindings.firstOrNull { it.id == item.id }

            if (itemToCheck == null) {
                this.selectedFindings.add(item)
                currSelectedAdapter?.notifyDataSetChanged()
                currconfirmBtn?.visibility = View.VISIBLE
                // currContext is set in onAttach, which runs before the view exists, so it is
                // initialized by the time a tap arrives.
                val imm = currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(itemView.windowToken, 0)
            }
        }
        // The empty-text query fills the results before the adapters are built. currAdapters stays
        // null until the next line, so a text change before then skips setNewData through the ?.
        // call.
        tmpfindingsList = AppManager.dbmanager.getImageFindingsTableCursor("", currGender)
        currAdapters = ImageOpinionListAdapter(activity!!, tmpfindingsList)
        currSelectedAdapter = CheckedImageOpinionsListAdapter(activity!!,this, this.selectedFindings)
        // Both list views must exist in the layout, or the !! calls throw.
        selectedListView!!.adapter = currSelectedAdapter
        listView!!.adapter = currAdapters
        return view;
    }

    /**
     * Passes the live selectedFindings list itself before the fragment is removed.
     */
    fun closeFragmentWithCallBack() {
        this.listener?.onOpinionImageFindingsSelect(this.selectedFindings)
        closeFragment()
    }

    /**
     * Must run while the fragment's view exists, because view!! supplies the token used to hide
     * the keyboard. The context must be a FragmentActivity for the cast to succeed. commit()
     * schedules the removal; it does not run at once.
     */
    fun closeFragment(){
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        val manager = (context as FragmentActivity).supportFragmentManager
        val trans = manager.beginTransaction()
        trans.remove(this)
        trans.commit()
    }

    /**
     * The same context serves as both the listener and currContext. A host that does not implement
     * OpinionImageListFragmentListener makes the attach throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OpinionImageListFragmentListener) {
            this.listener = context

            this.currContext = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Once the listener is cleared, later back or confirm calls reach no callback.
     */
    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    /**
     * Called with the selected findings on confirm, or with null when the user goes back.
     */
    interface OpinionImageListFragmentListener {
        fun onOpinionImageFindingsSelect(diagnoses: ArrayList<ImageOpinionFindingItem>?)
    }

}
