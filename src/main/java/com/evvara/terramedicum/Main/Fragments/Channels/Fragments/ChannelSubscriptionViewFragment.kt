/*
 * Shows a paged list of channels from the server, with pull-to-refresh, a favorites filter and a
 * mode chosen by startShowing. reload, startShowing, applayFilter and loadMoreItems each build a
 * from/count page request and pass it to loadChannelsList. loadChannelsList posts the request, and
 * its callback either builds a new ChannelsListAdapter over currListArr for the first page or
 * appends later pages. The paging state (from, lastCall, currListArr) and the filters (currMode,
 * isFavorite) are shared by all these calls. currContex is set in onAttach, so no load may start
 * before attachment, and it is cast to Activity when an adapter is built.
 */
package com.evvara.terramedicum.Main.Fragments.Channels.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Channels.Adapters.ChannelsListAdapter
import com.evvara.terramedicum.Main.Fragments.Channels.ChannelSubscribedActivity
import com.evvara.terramedicum.Main.Fragments.Channels.Components.subscriptionsChannelItemEdit
import com.evvara.terramedicum.Main.Fragments.SubscriptionsPackages.Components.SubscriptionPackagesView
import com.evvara.terramedicum.Models.SubscribeChannelItem
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONArray
import org.json.JSONObject

class ChannelSubscriptionViewFragment : Fragment(), subscriptionsChannelItemEdit {

    /**
     * Built from currListArr on each first page and given later pages through addElements.
     */
    private var adapeter : ChannelsListAdapter? = null
    private var currListView : ListView? = null
    /**
     * Offset of the next page; it grows by the number of items each response returns.
     */
    private var from = 0
    /**
     * Set when a page is shorter than count or empty; while true, loadMoreItems sends nothing.
     */
    private var lastCall = false
    private var currListArr = ArrayList<SubscribeChannelItem>()
    private var firstCall = true
    /**
     * "private" switches the endpoint and "paid" changes what an empty first page shows; the mode
     * is also passed to the adapter.
     */
    private var currMode = ""
    private var count = 20
    private var isFavorite = false;
    /**
     * Reading it before onAttach throws UninitializedPropertyAccessException.
     */
    private lateinit var currContex : Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_channels_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currListView = view.findViewById<ListView>(R.id.fragment_channel_list)!!
        view.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_subscriptions)?.apply {
            setOnRefreshListener {
                reload()
            }
        }
        // The spinner starts stopped; each response callback stops it again after a
        // pull-to-refresh.
        view.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_subscriptions).isRefreshing = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    /**
     * A position past currListArr (a row of a list being reloaded) is ignored.
     */
    override fun subscriptionsChangeChannelItemSubscribe(position: Int, isSubscribed: Boolean) {
        // The item is changed in place, then the adapter is asked to redraw.
        currListArr.getOrNull(position)?.setIsSubscribed(isSubscribed)
        adapeter?.notifyDataSetChanged()
    }

    override fun subscriptionsChangeChannelItemMute(position: Int, isMute: Boolean) {
        currListArr.getOrNull(position)?.setIsMuted(isMute)
        adapeter?.notifyDataSetChanged()
    }

    /**
     * Requests the page after the rows already received; after two full pages of 20, from is 40.
     */
    override fun loadMoreItems() {
        if(!lastCall) {
            val jsonParams= JSONObject()
            jsonParams.put("from", from)
            jsonParams.put("count", count)
            loadChannelsList(jsonParams)
        }
    }

    /**
     * A fresh, empty currListArr makes the callback treat the next response as a first page and
     * build a new adapter. The old adapter stays attached until that response arrives.
     */
    fun reload() {
        firstCall = false
        from = 0
        lastCall = false
        currListArr = ArrayList<SubscribeChannelItem>()
        val jsonParams= JSONObject()
        jsonParams.put("from", from)
        jsonParams.put("count", count)
        loadChannelsList(jsonParams)
    }

    /**
     * Changing the filter restarts paging so the list never mixes filtered and unfiltered rows.
     */
    fun applayFilter(isFavoriteSelected:Boolean) {
        isFavorite = isFavoriteSelected
        reload()
    }

    /**
     * Does the same as reload, but sets the mode first so the endpoint and the empty-state view
     * follow it.
     */
    fun startShowing(tmpMode: String) {
        currMode = tmpMode
        firstCall = false
        from = 0
        lastCall = false
        currListArr = ArrayList<SubscribeChannelItem>()
        val jsonParams= JSONObject()
        jsonParams.put("from", from)
        jsonParams.put("count", count)
        loadChannelsList(jsonParams)
    }

    /**
     * Mutates the caller's params: only_professors is always added, and a favorite flag is added
     * when the filter is on.
     */
    fun loadChannelsList(params : JSONObject) {
        val extraHeaders= JSONObject()
        params.put("only_professors",1)
        if(isFavorite) {
            var filterObj = JSONObject()
            // Keeps a filter object the caller already supplied and adds favorite to it.
            if(params.has("filter")){
                filterObj = params.getJSONObject("filter")
            }
            filterObj.put("favorite","1")
            params.put("filter",filterObj)
        }
        // Any mode other than "private" uses search_users.
        var url: String = "search_users"
        if(currMode == "private") {
            url = "get_private_channels"
        }

        AppManager.getApiController().post(
            url,
            currContex,
            R.id.navigation_bar_activity,
            params,
            extraHeaders)
        { response ->
            if(view?.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_subscriptions) != null) {
                // view is null once the fragment's view is gone, and then these UI updates are
                // skipped.
                view?.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_subscriptions)?.isRefreshing = false
            }
            // A response without "users" changes no state, lastCall included, so a later load can
            // still fetch the page.
            if(response!!.has("users")) {
                val currItemsArr : JSONArray = response.getJSONArray("users")
                if(currItemsArr.length() != 0) {
                    if(view?.findViewById<StandartRegularTextView>(R.id.fragment_channel_empty_msg) != null) {
                        view?.findViewById<StandartRegularTextView>(R.id.fragment_channel_empty_msg)?.visibility = View.GONE
                    }

                    if(view?.findViewById<SubscriptionPackagesView>(R.id.curr_subscriptions_packages_list_cnt) != null) {
                        view?.findViewById<SubscriptionPackagesView>(R.id.curr_subscriptions_packages_list_cnt)?.visibility = View.GONE
                    }

                    from += currItemsArr.length()
                    // With count 20, a page of 13 moves from up by 13 and ends paging. A page of
                    // exactly 20 keeps paging, and a following empty page sets lastCall in the
                    // else branch.
                    if(count > currItemsArr.length()) {
                        lastCall = true
                    }

                    // An empty currListArr means this is the first page since a reset.
                    if(currListArr.size == 0) {
                        //first show
                        for (i in 0 until currItemsArr.length()) {
                            val currJson = currItemsArr.getJSONObject(i);
                            val currItem = SubscribeChannelItem(currJson, currContex)
                            currListArr.add(currItem);
                        }
                        currListView = view?.findViewById<ListView>(R.id.fragment_channel_list)
                        currListView?.visibility = View.VISIBLE
                        adapeter = ChannelsListAdapter(
                            currContex as Activity,
                            this,
                            currListArr,
                            currMode
                        );
                        currListView?.adapter = adapeter
                        // The click listener reads currListArr, so it is attached once the list
                        // has rows.
                        setOnListItemClick()
                    } else {
                        // Later pages go into currListArr for clicks and toggles, and to the
                        // adapter through addElements.
                        val currArrPart = ArrayList<SubscribeChannelItem>()
                        for (i in 0 until currItemsArr.length()) {
                            val currJson = currItemsArr.getJSONObject(i);
                            val currItem = SubscribeChannelItem(currJson, currContex)
                            currListArr.add(currItem);
                            currArrPart.add(currItem)
                        }
                        adapeter?.addElements(currArrPart)
                    }
                } else {
                    // An empty first page still replaces the adapter, so rows from before the
                    // reset are cleared.
                    if(currListArr.size == 0) {
                        adapeter = ChannelsListAdapter(
                            currContex as Activity,
                            this,
                            currListArr,
                            currMode
                        );
                        currListView?.adapter = adapeter

                        // In paid mode an empty list shows the subscription packages view instead
                        // of the empty-list message.
                        if(currMode == "paid") {
                            view?.findViewById<SubscriptionPackagesView>(R.id.curr_subscriptions_packages_list_cnt)?.visibility = View.VISIBLE
                            view?.findViewById<SubscriptionPackagesView>(R.id.curr_subscriptions_packages_list_cnt)?.setInfo()
                        } else {
                            view?.findViewById<StandartRegularTextView>(R.id.fragment_channel_empty_msg)?.visibility = View.VISIBLE
                        }
                    }
                    // An empty page always ends paging, whether or not it is the first page.
                    lastCall = true
                }
            }

        }
    }


    /**
     * Stores the clicked channel in AppManager before ChannelSubscribedActivity opens, so the
     * selection is in place when the new screen starts.
     */
    fun setOnListItemClick() {
        currListView?.setOnItemClickListener { viewItem, view, i, l ->
            if (i >= currListArr.size) return@setOnItemClickListener
            AppManager.setCurrSelectedChannelId(currListArr[i].getId())
            AppManager.setCurrSelectedChannelType(currListArr[i].getType())
            AppManager.setCurrSelectedChannelTitle(currListArr[i].getFullName())
            val newIntent = Intent(currContex, ChannelSubscribedActivity::class.java)
            AppManager.setCurrSelectedSubscribeChannel(currListArr[i])
            startActivity(newIntent)
        }
    }

}
