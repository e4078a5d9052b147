/*
 * Shows a searchable list of JSON-loaded items in a fragment and reports the items the user picks
 * back to a registered listener. The "open_mode" argument chooses both the title and the data set,
 * and "def_val" preselects items. The adapter calls back into onJsonItemChange on each toggle,
 * which keeps slectedJsonItems up to date. Done, cancel, or a pick in single mode sends the result
 * to the listener and then removes the fragment. setListner must be called before any result is
 * sent, and onAttach must run before onCreateView because the title lookup needs currContext.
 */
package com.evvara.terramedicum.Utils.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import example.javatpoint.com.kotlincustomlistview.JsonListAdapter

class JsonListFragment : Fragment(), View.OnClickListener, JsonListAdapter.JsonListChange {

    /**
     * Holds the "open_mode" argument, which selects the title branch in onCreateView and is the
     * key passed to getJsonDataFromFile.
     */
    private var openMode = ""
    /**
     * A value of "single" means one pick finishes the fragment. Any other value lets picks build
     * up until Done is pressed.
     */
    private var selectMode = ""
    private var defVal = ""
    private var listener: JsonListFragmentListener? = null
    private var listView: ListView? = null
    private var currAdapters : JsonListAdapter? = null
    /**
     * Holds the current picks, kept in step with adapter toggles, and is sent as is to the
     * listener.
     */
    var slectedJsonItems = ArrayList<JsonItem>()
    lateinit var currContext : Context
    /**
     * All three argument keys must be present, or the !! throws. newInstance supplies all of them.
     */
    public override fun onCreate(savedInstanceState: Bundle?){
        openMode = arguments?.getString("open_mode")!!
        selectMode = arguments?.getString("select_mode")!!
        defVal = arguments?.getString("def_val")!!
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater : LayoutInflater, container : ViewGroup?,
        savedInstanceState : Bundle?
    ) : View? {
        val jsonListFragmentView  = inflater.inflate(R.layout.fragment_json_list, container, false)
        val searchView = jsonListFragmentView.findViewById(R.id.search_view_bar) as SearchView
        val jsonItemDoneBtn = jsonListFragmentView.findViewById(R.id.json_item_list_done) as MuliRegularTextView
        when(openMode){
            "specialities" ->{
                val jsonItemsTitleText = jsonListFragmentView.findViewById(R.id.json_item_list_title) as MuliRegularTextView
                // Normalises the case of the resource text, so "SPECIALITY" becomes "Speciality".
                jsonItemsTitleText.text = currContext.getText(R.string.speciality).toString().toLowerCase().capitalize()
            }
            "countrys"->{
                val jsonItemsTitleText = jsonListFragmentView.findViewById(R.id.json_item_list_title) as MuliRegularTextView
                jsonItemsTitleText.text = currContext.getText(R.string.country).toString().toLowerCase().capitalize()
            }
            "key_specialties"->{
                val jsonItemsTitleText = jsonListFragmentView.findViewById(R.id.json_item_list_title) as MuliRegularTextView
                jsonItemsTitleText.text = currContext.getText(R.string.key_specialties).toString().toLowerCase().capitalize()
            }
            "languages"->{
                val jsonItemsTitleText = jsonListFragmentView.findViewById(R.id.json_item_list_title) as MuliRegularTextView
                jsonItemsTitleText.text = currContext.getText(R.string.languages).toString().toLowerCase().capitalize()
            }
            "universities"->{
                val jsonItemsTitleText = jsonListFragmentView.findViewById(R.id.json_item_list_title) as MuliRegularTextView
                jsonItemsTitleText.text = currContext.getText(R.string.university_or_med).toString().toLowerCase().capitalize()
            }
        }

        jsonItemDoneBtn.setOnClickListener(this)
        searchView.setIconifiedByDefault(false)

        // Focuses and expands the search field so the user can type straight away.
        searchView.requestFocus()
        searchView.onActionViewExpanded()

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Filtering is left to the adapter. Queries typed before the adapter is created
                // are ignored.
                if(currAdapters != null) currAdapters!!.filter(newText)
                return true
            }

            // Returning false leaves the submit action to the SearchView's default handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        listView = jsonListFragmentView.findViewById(R.id.selected_json_list_view) as ListView?
        val jsonItemCancelBtn = jsonListFragmentView.findViewById(R.id.json_item_list_cancel) as MuliRegularTextView?
        if(jsonItemCancelBtn != null) jsonItemCancelBtn.setOnClickListener(this)

        if(listView  != null) listView!!.setOnItemClickListener {adapterView: AdapterView<*>?, view: View?, i: Int, l: Long ->
        }

        var jsonItems = AppManager.getInstance()?.getJsonDataFromFile(openMode)

        // def_val is a ", "-separated list. For example, "A, B" adds two JsonItems and marks every
        // loaded item whose text is "A" or "B" as selected.
        if(defVal.isNotEmpty()){
            var selectedItems = defVal.split(", ")
            for(i in 0..(selectedItems.size-1)){
                slectedJsonItems.add(JsonItem(selectedItems[i], openMode))
            }
            // Mark the items whose text matches one of the default values as selected
            for(i in 0..(jsonItems!!.size-1)){
                var itemSelect = false
                for(j in 0..(selectedItems.size-1)){
                    if(jsonItems[i].getText() == selectedItems[j]) {
                        itemSelect = true
                    }
                }
                if(itemSelect == true) jsonItems[i].setIsSelected(true)
            }
        }

        // Passing this as the JsonListChange callback is how adapter toggles reach
        // onJsonItemChange.
        currAdapters = JsonListAdapter(activity!!, this, jsonItems!!, selectMode)
        listView!!.setAdapter(currAdapters)
        return jsonListFragmentView
    }

    /**
     * In single mode the picks are cleared on every change. The mode "add" appends the item, and
     * any other mode removes the first pick whose text matches.
     */
    public override fun onJsonItemChange(currItem : JsonItem, mode : String) {
        if(selectMode == "single"){
            slectedJsonItems = ArrayList()
        }
        if(mode=="add") {
            slectedJsonItems.add(currItem)
            // In single mode one added item is a complete answer, so the result is sent right
            // away.
            if(selectMode == "single") doneFragmentWithCallBack()
        } else {
            for(i in 0..(slectedJsonItems.size-1)){
                if(slectedJsonItems[i].getText() == currItem.getText()) {
                    slectedJsonItems.removeAt(i)
                    break
                }
            }
        }
    }

    override fun onClick(p0: View?) {
        when(p0?.id){
            R.id.json_item_list_done->{
                doneFragmentWithCallBack()
            }
            R.id.json_item_list_cancel->{
                // Cancel reports null instead of a list, so the listener can tell it apart from a
                // real selection.
                if(listener != null) listener!!.onJsonListSelectedSelect(null)
                closeFragment()
            }
        }
    }

    fun doneFragmentWithCallBack(){
        // With no picks, Done neither calls the listener nor closes the fragment.
        if(slectedJsonItems.size > 0){
            if(listener != null) listener!!.onJsonListSelectedSelect(slectedJsonItems)
            closeFragment()
        }
    }

    fun closeFragment(){
        // Hides the keyboard that the focused search field opened. The removal then needs the host
        // context to be a FragmentActivity.
        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(this.view!!.windowToken, 0)
        var fragmentTransaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
        fragmentTransaction.remove(this)
        fragmentTransaction.commit()
    }

    interface JsonListFragmentListener{
        fun onJsonListSelectedSelect(jsonItem : ArrayList<JsonItem>?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // currContext is kept here because onCreateView reads title strings through it.
        currContext = context
    }

    /**
     * This is the only way to set the listener. onDetach clears it, so it must be set again after
     * the fragment is reattached.
     */
    fun setListner( obj : JsonListFragmentListener) {
        listener = obj
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        @JvmStatic
        fun newInstance(count: Int) =
            JsonListFragment().apply {
                arguments = Bundle().apply {
                    putString("open_mode", "")
                    putString("select_mode", "single")
                    putString("def_val", "")
                }
            }
    }
}
