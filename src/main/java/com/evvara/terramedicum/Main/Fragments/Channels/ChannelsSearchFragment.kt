/*
 * Shows a searchable, paged list of users fetched with the search_users API call. Typing calls
 * searchSubscribtions, which waits 750 ms, copies the query into currFilter and calls
 * startShowing. That resets paging and calls loadSubscriptionsList, whose callback fills
 * subscriptionsList and the list adapter. searchPending is set when a search is scheduled and
 * cleared only in that callback, so keystrokes in between start nothing, and the callback searches
 * again if the query has moved on. loadMoreItems fetches further pages from the from offset until
 * lastCall is set, and row taps store the chosen item in AppManager before opening
 * ChannelSubscribedActivity.
 */
package com.evvara.terramedicum.Main.Fragments.Channels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Channels.Adapters.ChannelsListAdapter
import com.evvara.terramedicum.Main.Fragments.Channels.Components.subscriptionsChannelItemEdit
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.SubscribeChannelItem

import java.util.ArrayList

import org.json.JSONObject

/**
 * Passes itself to ChannelsListAdapter as the subscriptionsChannelItemEdit listener, so row edits
 * and page requests come back through the overrides below.
 */
class ChannelsSearchFragment : Fragment(), View.OnClickListener,
    subscriptionsChannelItemEdit {

    lateinit var subscriptionsListAdapter:ChannelsListAdapter

    lateinit var subscriptionsListView:ListView
    lateinit var  currView:View
    /**
     * Replaced by a new list on every fresh search; the adapter is built on this same instance, so
     * adapter positions index it.
     */
    var subscriptionsList : ArrayList<SubscribeChannelItem> = arrayListOf<SubscribeChannelItem>()

    /**
     * Offset of the next page; it grows by the number of users each non-empty response returns.
     */
    private var from = 0

    /**
     * Page size sent with every request; a response shorter than this marks the last page.
     */
    private var count = 50

    private lateinit var currContex:Context
    /**
     * Set once a page comes back short; loadMoreItems then stops requesting until startShowing
     * clears it.
     */
    private var lastCall = false
    private var firstCall = true

   /**
    * True from scheduling a search until its response arrives; onQueryTextChange starts nothing
    * while it is set.
    */
   var searchPending = false

    /**
     * Query text the current list was requested with; compared with the live query when a response
     * arrives.
     */
    var currFilter = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for later system-service lookups, intents and adapter creation, and assumed to be
        // an Activity; ADJUST_PAN makes the window pan rather than resize when the keyboard opens.
        currContex = context
        (context as Activity).window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_subscriptions_search, container, false)
    }

    /**
     * Schedules one search 750 ms ahead on a Handler for the calling thread's looper. The query is
     * read only when that fires, so the latest text is used. The nested Thread only posts back to
     * the UI thread, where currFilter is updated and startShowing reloads the list.
     */
    fun searchSubscribtions(){
        val searchInput = currView.findViewById<View>(R.id.search_view_bar) as SearchView

            // Cleared only in the loadSubscriptionsList callback.
            searchPending = true
            // Wait briefly so that several keystrokes end up in a single request
            Handler().postDelayed(fun() {
                Thread(fun() {
                        (currContex as Activity).runOnUiThread(fun(){
                            currFilter = searchInput.query.toString()
                            startShowing()

                        })

                }).start()
            },750)



    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        currView = view

        subscriptionsListView = view.findViewById<ListView>(R.id.sbs_search_list_view)!!
        val backArrow = view.findViewById<ImageView>(R.id.back_arrow_sbs_search_list)
        backArrow.setOnClickListener(this)

        val searchInput = view.findViewById<View>(R.id.search_view_bar) as SearchView

        // Returning the result of hideSoftInputFromWindow consumes a touch that closed the
        // keyboard. The first touch made while the keyboard is open therefore only hides it and
        // does not reach the list.
        subscriptionsListView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent):Boolean{
                val imm = currContex.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                return imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })


        searchPending = false
        searchInput.setIconifiedByDefault(false)
        searchInput.requestFocus()
        // Together with the two lines above, this keeps the search field expanded and focused when
        // the fragment opens.
        searchInput.onActionViewExpanded()
        searchInput.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves the submit to the SearchView's default handling; searches
                // are driven by text changes alone.
                return false
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                // Changes made while a search is pending are not lost: the response handler
                // searches again when the query differs from currFilter.
                if(!searchPending) {
                    searchSubscribtions()
                }
                return false
            }



        })


            // Initial load for the field's current text.
            searchSubscribtions()



    }

    override fun onClick(view: View?) {
        if(view != null) {
            when (view.id) {

                // Hides the keyboard and starts NavigationBarActivity with to_tab set to
                // subscriptions; this fragment is not removed here.
                R.id.back_arrow_sbs_search_list -> {
                    val imm = currContex.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)

                    val goToChannelInformation = Intent(currContex, NavigationBarActivity::class.java)
                    goToChannelInformation.putExtra("to_tab", "subscriptions")
                    startActivity(goToChannelInformation)
                }


            }
        }
    }


    /**
     * Hides the keyboard, removes this fragment in a committed transaction and then calls
     * AppManager's setFrmPaused. It needs the fragment to still have a context and a view.
     */
    fun closeFragment(){
        val imm = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)

        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        fragmentTransaction.remove(this)
        fragmentTransaction.commit()


        AppManager.instance?.setFrmPaused()

    }
    /**
     * Starts a new search from offset zero. The new empty list makes the response handler build a
     * fresh adapter rather than append.
     */
    fun startShowing(){
        firstCall = false;
        from = 0
        lastCall = false
        subscriptionsList = arrayListOf<SubscribeChannelItem>()
        val params = JSONObject()
        params.put("from",from)
        params.put("count",count)
        loadSubscriptionsList(params)
    }

    /**
     * Requests the next page at the current from offset and does nothing once lastCall is set.
     * Example: with count 50, pages of 50 and then 20 leave from at 70 and lastCall true.
     */
    override fun loadMoreItems() {
        if(!lastCall) {
            val params = JSONObject()
            params.put("from", from)
            params.put("count", count)

            loadSubscriptionsList(params)
        }
    }

    /**
     * position indexes subscriptionsList, the same list the adapter was built on; a position past
     * it (a row of a list being reloaded) is ignored.
     */
    override fun subscriptionsChangeChannelItemSubscribe(position:Int,isSubscribed:Boolean){
        subscriptionsList.getOrNull(position)?.setIsSubscribed(isSubscribed)
        subscriptionsListAdapter.notifyDataSetChanged()

    }
    override fun subscriptionsChangeChannelItemMute(position:Int,isMute:Boolean){
        subscriptionsList.getOrNull(position)?.setIsMuted(isMute)
        subscriptionsListAdapter.notifyDataSetChanged()
    }

    /**
     * Installed only when the first non-empty page builds an adapter, and it replaces any earlier
     * listener.
     */
    fun setOnListItemClick(){
        subscriptionsListView.setOnItemClickListener(object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) {
                // Ignores taps on positions past the end of the list.
                if (position >= subscriptionsList.size) return
                val imm = currContex.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                // Every selected row is recorded with the type paid, and the item itself is stored
                // in currSelectedSubscribeChannel before ChannelSubscribedActivity starts.
                AppManager.currSelectedChannelId = subscriptionsList[position].id
                AppManager.currSelectedChannelType = "paid"
                val goToChannelInformation = Intent(currContex,ChannelSubscribedActivity::class.java)
                AppManager.currSelectedSubscribeChannel = subscriptionsList[position]
                startActivity(goToChannelInformation)
            }
        })
    }
    /**
     * Adds the current filter text to params, which must already hold from and count, and posts
     * them as search_users. The callback appends the returned users to subscriptionsList.
     */
    fun loadSubscriptionsList(params: JSONObject){

        val result = JSONObject()


        val  filter = JSONObject()
        filter.put("text",currFilter)

        params.put("filter",filter)
        AppManager.apiController.post("search_users",currContex,R.id.navigation_bar_activity,params,result,fun(result){

            // The response ends the pending search, so later keystrokes can schedule a new one.
            searchPending = false

            val  searchInput = currView.findViewById<View>(R.id.search_view_bar) as SearchView

            // The query changed while this request was running
            if(searchInput.query.toString()!=currFilter){
                searchSubscribtions()
            }
            if(result!!.has("users")){
                val resultJson = result.getJSONArray("users")
                if(resultJson.length() > 0){
                    // Example: with count 50, a page of 50 users moves from by 50 and paging
                    // continues; a page of 12 moves it by 12 and sets lastCall.
                    from+=resultJson.length()
                    if(count>resultJson.length()){
                        lastCall = true;
                    }
                    // An empty list means this is the first page of a search, so a new adapter is
                    // created over subscriptionsList and attached. Later pages are appended to the
                    // same list and passed to setElements.
                    if(subscriptionsList.size == 0){

                        for(i in 0 until resultJson.length()){
                            val newItem = SubscribeChannelItem(resultJson.getJSONObject(i),currContex)
                            subscriptionsList.add(newItem)
                        }
                        subscriptionsListAdapter = ChannelsListAdapter(currContex as Activity,this,subscriptionsList,"standart")
                        subscriptionsListView.adapter = subscriptionsListAdapter
                        setOnListItemClick()
                    }else{
                        for(i in 0 until resultJson.length()){
                            val newItem = SubscribeChannelItem(resultJson.getJSONObject(i),currContex)

                            subscriptionsList.add(newItem)
                        }
                        subscriptionsListAdapter.setElements(subscriptionsList)
                    }
                }else{
                    // A search that returns no users still gets an adapter over the empty list,
                    // which clears rows left from the previous query. No click listener is set in
                    // this case.
                    if(subscriptionsList.size == 0){
                        subscriptionsListAdapter = ChannelsListAdapter(currContex as Activity,this,subscriptionsList,"standart")
                        subscriptionsListView.adapter = subscriptionsListAdapter
                    }
                }
            }

        })
    }
}
