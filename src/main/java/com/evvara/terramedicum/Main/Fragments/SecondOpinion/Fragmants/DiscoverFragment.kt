/*
 * Shows a paged patient timeline in a ListView, fetched by posting to get_patients_timeline, and
 * lets each row toggle a favourite. startShowing or reload starts a first page. loadMorePatients
 * asks for the next page from the running offset in from, until a short or empty page sets
 * lastCall. Each response re-hooks pull-to-refresh, stops its spinner, and adds rows to answers.
 * On the first page it builds a DiscoverListAdapter; on later pages it adds the new items to the
 * existing adapter. Tapping a row that is not the disclaimer opens PatientFullViewActivity for
 * that patient.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants

import android.app.Activity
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
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.DiscoverListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Components.HistoryItemView
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.R

import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 */
class DiscoverFragment : Fragment(), HistoryItemView.favoriresChange{
    var currListView:ListView?=null
    var adapeter: DiscoverListAdapter?=null
    lateinit var currContex:Context
    /**
     * Once true, loadMorePatients sends nothing until reload() or a reload=1 filter clears it.
     */
    var lastCall=false
    /**
     * Offset of the next page; it grows by the number of patients each non-empty response returns.
     */
    var from=0
    var isFavoritesSelected=false
    /**
     * Page size; a response with fewer patients than this marks the last page.
     */
    var count=20
    /**
     * Rows for the list, with an optional disclaimer item first; the positions given to
     * favoriresItemClicked index into this list.
     */
    var answers=ArrayList<PatientItem>()
    /**
     * Guards startShowing, so a repeated call without a reload fetches nothing.
     */
    private var firstCall=true
    var swipeRefresh: SwipeRefreshLayout?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_discover, container, false)
    }

    override fun favoriresItemClicked(position: Int) {
        var url=""
        val reqDataObjFav= JSONObject()
        val resDataObjFov= JSONObject()
        // Flips the item's favourite flag and redraws the list before the request goes out; the
        // empty callback never reads the server's reply.
        if(!answers.get(position).getIsFavourite()){
            answers.get(position).setIsFavourite(true)
            reqDataObjFav.put("id", answers.get(position).getId())
            reqDataObjFav.put("type", "patient")
            url="add_to_favourites"
        }else{
            answers.get(position).setIsFavourite(false)
            reqDataObjFav.put("id", answers.get(position).getId())
            reqDataObjFav.put("type", "patient")
            url="remove_from_favourites"
        }
        adapeter?.notifyDataSetChanged()
        AppManager.apiController.post(url, currContex, R.id.navigation_bar_activity, reqDataObjFav, resDataObjFov
        ) { }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex=context
    }
    /**
     * The empty default filter keeps the existing paging state and loads only if no first page has
     * been requested yet. Example: {"favourites":1,"reload":1} resets paging and fetches
     * favourites from offset 0.
     */
    public fun startShowing(filterParams:JSONObject=JSONObject()){
        isFavoritesSelected=false
        // Cleared on every call, so a filter without favourites=1 switches back to all patients
        // for the next request.
        if(filterParams.has("favourites")&&filterParams.getInt("favourites")==1){
            isFavoritesSelected=true
        }
        if(filterParams.has("reload")&&filterParams.getInt("reload")==1){
            firstCall=true
            lastCall=false
            from=0
            answers= ArrayList<PatientItem>()
        }
        if(firstCall){
            firstCall=false
            val reqDataObjFav= JSONObject()
            // is_new=1 marks the opening page, while loadMorePatients sends is_new=0.
            reqDataObjFav.put("is_new",1)
            reqDataObjFav.put("from",from)
            reqDataObjFav.put("count",count)
            loadPatientsList(reqDataObjFav)
        }
    }
    fun loadMorePatients(){
        if(!lastCall) {
            val reqDataObjFav = JSONObject()
            reqDataObjFav.put("is_new", 0)
            reqDataObjFav.put("from", from)
            reqDataObjFav.put("count", count)
            loadPatientsList(reqDataObjFav)

        }
    }
    /**
     * Keeps the favourites filter when it is currently selected.
     */
    fun reload(){
        // Resets paging here as well, so startShowing then fetches from offset 0 whether or not
        // favourites are selected.
        firstCall=true
        lastCall=false
        from=0
        answers=ArrayList<PatientItem>()
        val filterParams=JSONObject()
        if(isFavoritesSelected) filterParams.put("favourites",1)
        startShowing(filterParams)

    }
    fun loadPatientsList(params:JSONObject){
        val recieveList= JSONObject()
        if(isFavoritesSelected){
            // Adds the favourites filter to every page request, the first one and later ones
            // alike.
            params.put("favourites","1")
        }
        AppManager.apiController.post("get_patients_timeline", currContex, R.id.discover_timeline_root, params, recieveList
        ) { jsonObject ->
            swipeRefresh=view?.findViewById(R.id.pull_to_refresh_discover)
            swipeRefresh?.setOnRefreshListener {
                    this@DiscoverFragment.reload()
            }
            swipeRefresh?.isRefreshing=false
            // The reply is treated as non-null; !! throws if the callback passes null.
            if(jsonObject!!.has("patients")) {
                val patientsList=jsonObject.getJSONArray("patients")
                if(patientsList.length()!=0){
                    // Example: with from=20, count=20 and 12 patients returned, from becomes 32,
                    // and since 20>12 lastCall is set, so no further page is requested.
                    from+=patientsList.length()
                    if(count>patientsList.length())
                        lastCall=true
                    // An empty answers list means this is the first page. The adapter is built
                    // over answers, with the disclaimer first when the preference is on, and row
                    // clicks are wired.
                    if(answers.size==0){
                        if(AppManager.prefs.discoverDisclaimer==true) {
                            val disclaimerItem=PatientItem(true,false)
                            answers.add(disclaimerItem)
                        }
                            for (i in 0 until  patientsList.length()){
                                val currP=patientsList.getJSONObject(i)
                                val currDialog= PatientItem(currP,currContex)
                                answers.add(currDialog) //save all responces to buffer
                            }


                        currListView=view?.findViewById(R.id.discover_timeline_list)
                        adapeter= DiscoverListAdapter(currContex as Activity,this, answers)
                        currListView?.adapter=adapeter
                        setOnListItemClick()
                    }else{
                        // Later pages go into both answers and the adapter through addElements.
                        val newPatient=ArrayList<PatientItem>()
                        for (i in 0 until  patientsList.length()){
                            val currP=patientsList.getJSONObject(i)
                            val currDialog= PatientItem(currP,currContex)
                            answers.add(currDialog) //save all responces to buffer
                            newPatient.add(currDialog) //add to adapter
                        }
                        adapeter?.addElements(newPatient)

                    }
                }else{
                    // An empty first page still builds an adapter, so the list shows the
                    // disclaimer alone or stays empty.
                    if(answers.size==0 && AppManager.prefs.discoverDisclaimer==true) {
                        val disclaimerItem=PatientItem(true,false)
                        answers.add(disclaimerItem)
                    }
                    lastCall=true
                    // An adapter is built only when nothing has been loaded yet; an empty later
                    // page leaves the current list as it is.
                    if(from==0) {
                        currListView=view?.findViewById(R.id.discover_timeline_list)
                        adapeter= DiscoverListAdapter(currContex as Activity,this, answers)
                        currListView?.adapter=adapeter
                    }
                    lastCall=true
                }
            }else {
                // A reply without patients ends paging and rebuilds the adapter from answers; any
                // exception raised here is caught and ignored.
                try {
                    if (answers.size==0 && AppManager.prefs.discoverDisclaimer == true) {
                        val disclaimerItem = PatientItem(true, false)
                        answers.add(disclaimerItem)
                    }
                    lastCall=true
                    currListView=view?.findViewById(R.id.discover_timeline_list)
                    adapeter= DiscoverListAdapter(currContex as Activity,this, answers)
                    currListView?.adapter=adapeter
                    lastCall=true
                }catch (e:Exception){}
            }
        }
    }

    fun setOnListItemClick(){
        currListView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The disclaimer row opens nothing; a patient row passes its id on as a string.
                val currI=parent.getItemAtPosition(position) as PatientItem
                if(!currI.getisDisclaimer()) {
                    val patntID=currI.id.toString()
                        execApp(patntID)

                }
            }
        })
    }
    fun execApp(patID: String){
       // PatientFullViewActivity receives patient_id and from_activity=discover as extras.
       val intent=Intent(currContex,PatientFullViewActivity::class.java)
        intent.putExtra("patient_id",patID)
        intent.putExtra("from_activity","discover")
        startActivity(intent)
    }
}
