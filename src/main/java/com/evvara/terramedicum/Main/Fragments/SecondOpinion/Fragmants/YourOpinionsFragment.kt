/*
 * Shows the user's opinions as a paged list of patient items loaded from the "get_user_opinions"
 * service, with an optional disclaimer row at the top, a favourites filter, pull-to-refresh and
 * favourite toggling. startShowing and reload reset the paging state and request the first page,
 * and loadMorePatients requests the next page until lastCall is set. The fields from, count,
 * answers, lastCall and firstCall carry paging state between these calls and the response
 * callback. The callback builds the adapter for the first page and appends later pages to it.
 * Tapping a non-disclaimer row opens PatientFullViewActivity. currContex is set in onAttach and
 * must be set before any request or click.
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
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.YourOpinionsListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Components.HistoryItemView
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.R

import java.util.ArrayList

import org.json.JSONObject

class YourOpinionsFragment : Fragment(), HistoryItemView.favoriresChange{

    lateinit var currContex:Context
    var currListView: ListView? = null
    var isFavoritesSelected = false
    var lastCall:Boolean = false  // when true, no further page is requested
    var swipeRefresh:SwipeRefreshLayout? = null

    var answers:ArrayList<PatientItem> = ArrayList()
    private var firstCall:Boolean = true
    var adapeter:YourOpinionsListAdapter? = null
    /**
     * count is the page size sent with each request; from is the offset of the next page and grows
     * by the number of items each response returns, so after two full pages from is 40.
     */
    var count = 20
    var from = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_your_opinions, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        currContex = context
    }

    /**
     * The item's flag is flipped locally before the request is sent, and the callback is empty, so
     * the row shows the new state without waiting for the server reply.
     */
    override fun favoriresItemClicked(position: Int) {

        var requestParam = JSONObject()
        var serviceName:String

        val serverArray = JSONObject()

        if(!answers.get(position).getIsFavourite()){

            answers.get(position).setIsFavourite(true)
            requestParam.put("id", answers.get(position).getId())
            requestParam.put("type", "patient")
            serviceName = "add_to_favourites"
        }

        else{

            answers.get(position).setIsFavourite(false)

            requestParam.put("id", answers.get(position).getId())
            requestParam.put("type", "patient")
            serviceName = "remove_from_favourites"
        }

        var apiController = AppManager.getApiController()
        apiController.post(serviceName, currContex, R.id.navigation_bar_activity, requestParam, serverArray) { json ->


        }
    }


    /**
     * The favourites filter is on only when "favourites" is present with the integer 1. Without
     * "reload" set to 1, only the first call after creation or a reset sends a request; later
     * calls just update isFavoritesSelected.
     */
    fun startShowing(filterParams:JSONObject = JSONObject()){


        isFavoritesSelected = false

        if(filterParams.has("favourites") && (filterParams.getInt("favourites") == 1)){

            isFavoritesSelected = true
        }

        if(filterParams.has("reload") && (filterParams.getInt("reload") == 1)){

            firstCall = true
            lastCall = false
            answers = ArrayList()
            from = 0
        }

        if(firstCall) {

            firstCall = false

            val requestParamsBody = JSONObject()
            requestParamsBody.put("from", from)
            requestParamsBody.put("count", count)

            loadPatientsList(requestParamsBody)
        }
    }


    /**
     * The next page starts at the current from offset. Once a short or empty page has set
     * lastCall, this method sends nothing.
     */
    fun loadMorePatients(){

        if(!lastCall) {

            val requestParams = JSONObject()
            requestParams.put("from", from)
            requestParams.put("count", count)
            loadPatientsList(requestParams)
        }
    }

    fun reload(){

        // refresh timeline
        firstCall = true
        lastCall = false
        from = 0
        answers = ArrayList()
        // startShowing keeps the favourites filter when it is currently selected.
        val filterParams = JSONObject()
        if(isFavoritesSelected) {
            filterParams.put("favourites", 1)
        }
        startShowing(filterParams)
    }


    /**
     * When the filter is on, "favourites" is written into the caller's params object as the string
     * "1". The callback binds the pull-to-refresh listener again on every response and stops its
     * spinner.
     */
    fun loadPatientsList(params: JSONObject){

        var dataObj = JSONObject()

        if(isFavoritesSelected) {

            params.put("favourites", "1")
        }

        var apiController = AppManager.getApiController()
        apiController.post("get_user_opinions", currContex, R.id.discover_timeline_root, params, dataObj) { json ->

            swipeRefresh = view?.findViewById(R.id.pull_to_refresh_your_opinions)
            swipeRefresh?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { reload() })
            swipeRefresh?.setRefreshing(false)


            if (json.has("array") ) {

                var messagesArr = json.getJSONArray("array")

                if(messagesArr.length() != 0){

                    // A page shorter than count marks the end: with count 20, a 12-item page moves
                    // from up by 12 and sets lastCall, while a 20-item page leaves lastCall false.
                    from += messagesArr.length()
                    if(count  > messagesArr.length()){
                        lastCall = true
                    }

                    // An empty answers list means this is the first page since a reset, so a new
                    // adapter is built over answers, with the disclaimer row first when the
                    // preference is true.
                    if(answers.size == 0){

                        if(AppManager.getPrefs().getYourOpinionsDisclaimer() == true){
                            val disclaimerItem = PatientItem(true, false)
                            answers.add(disclaimerItem)
                        }


                        for (i in 0 until messagesArr.length()) {
                            val obj = messagesArr.getJSONObject(i)
                            val item = PatientItem(obj, currContex)
                            answers.add(item)
                        }

                        currListView = view?.findViewById(R.id.your_opinions_timeline_list)


                        // The cast requires the attached context to be an Activity.
                        adapeter = YourOpinionsListAdapter(currContex as Activity, this, answers)
                        currListView?.setAdapter(adapeter)

                        setOnListItemClick()
                    }

                    else{

                        // Later pages go into both answers and a separate list, and only the new
                        // items are handed to the existing adapter.
                        val listItems: ArrayList<PatientItem> = ArrayList()
                        // add received items to "answers" and to "listItems";
                        // listItems is passed to the adapter's addElements function.
                        for (i in 0 until messagesArr.length()) {
                            val obj = messagesArr.getJSONObject(i)
                            val item = PatientItem(obj, currContex)
                            answers.add(item)
                            listItems.add(item)
                        }

                        adapeter?.addElements(listItems)
                    }
                }

                // handle empty list (nothing more to show)
                else{

                    // An empty page ends paging. A new adapter, holding at most the disclaimer
                    // row, is built only when from is still 0, so rows that are already loaded
                    // stay on screen.
                    if(answers.size == 0 && AppManager.getPrefs().getYourOpinionsDisclaimer() == true){

                        val disclaimerItem = PatientItem(true, false)
                        answers.add(disclaimerItem)
                    }
                    lastCall = true

                    if(from == 0) {
                        currListView = view?.findViewById(R.id.your_opinions_timeline_list)
                        adapeter = YourOpinionsListAdapter(currContex as Activity, this, answers)
                        currListView?.setAdapter(adapeter)
                    }
                    lastCall = true
                }
            }

            // handle response without a list (nothing more to show)
            else{

                // A response without "array" always builds a new adapter over answers, even after
                // earlier pages. Any exception thrown here is caught and ignored.
                try {



                    if (answers.size == 0 && AppManager.getPrefs().getYourOpinionsDisclaimer() == true) {

                        val disclaimerItem = PatientItem(true, false)
                        answers.add(disclaimerItem)
                    }
                    lastCall = true


                    currListView = view?.findViewById(R.id.your_opinions_timeline_list)
                    adapeter = YourOpinionsListAdapter(currContex as Activity, this, answers)
                    currListView?.setAdapter(adapeter)

                    lastCall = true
                }
                catch (e:Exception){


                }

            }
        }

    }

    fun setOnListItemClick(){

        currListView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(l: AdapterView<*>, v: View, position: Int, id: Long) {

                // Taps on the disclaimer row do nothing; any other row opens its patient by id.
                val elem = l.getItemAtPosition(position) as PatientItem

                if(!elem.getisDisclaimer()){

                    val postId = elem.getId().toString()
                    execApp(postId)
                }
            }
        })
    }

    fun execApp(patID:String){

        // The extras pass the patient id as a string and mark this screen as the source.
        var intent = Intent(currContex, PatientFullViewActivity::class.java)
        intent.putExtra("patient_id", patID)
        intent.putExtra("from_activity", "your_opinions")
        startActivity(intent)
    }
}
