/*
 * Shows the user's channel subscriptions as a paged list, fetched from the
 * "get_user_subscriptions" endpoint in pages of count items starting at offset from. startShowing
 * resets the paging state and the list, then loadSubscriptionsList posts the request. The response
 * callback appends items, builds the adapter on the first non-empty page and only refreshes it on
 * later pages. loadMoreItems and the subscribe and mute callbacks come from the
 * subscriptionsChannelItemEdit interface, which is handed to the adapter; they work on positions
 * in the shared subscriptionsList. Both view creation and pull to refresh restart from offset
 * zero.
 */
package com.evvara.terramedicum.Main.Fragments.Channels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Channels.Adapters.ChannelsListAdapter
import com.evvara.terramedicum.Main.Fragments.Channels.Components.subscriptionsChannelItemEdit
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.SubscribeChannelItem
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import org.json.JSONObject

class ChannelsFragment : Fragment(), View.OnClickListener, subscriptionsChannelItemEdit {

    /**
     * Set in onAttach and used for the API call, item construction and casts to
     * NavigationBarActivity, so the host activity must be a NavigationBarActivity.
     */
    private lateinit var currContex: Context
    var subscriptionsList: ArrayList<SubscribeChannelItem> = arrayListOf()
    /**
     * Assigned only when the first non-empty page arrives; the subscribe and mute callbacks call
     * notifyDataSetChanged on it, so they depend on that page having loaded.
     */
    lateinit var subscriptionsListAdapter: ChannelsListAdapter
    lateinit var subscriptionsListView: ListView
    private var isSearchOpened = false
    /**
     * Offset of the next page to request; it grows by the length of each page received.
     */
    private var from = 0
    private var count = 50
    /**
     * Set once a page shorter than count arrives; loadMoreItems then stops issuing requests.
     */
    private var lastCall = false
    private var firstCall = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_subscriptions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        subscriptionsListView = view.findViewById<ListView>(R.id.subscribes_list_view) ?: throw NullPointerException()

        view.findViewById<ImageView>(R.id.back_arrow_subscribes_list).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.add_to_subscribes_list).setOnClickListener(this)

        view.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_subscriptions)?.setOnRefreshListener {
            startShowing()
        }

        // The refresh listener above reuses startShowing, so a pull reloads from the first page.
        view.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_subscriptions).isRefreshing = false

        startShowing()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.back_arrow_subscribes_list -> {
                closeFragment()
            }
            R.id.add_to_subscribes_list -> {
                isSearchOpened = true
                (currContex as NavigationBarActivity).openSubscriptionsSearchList()
            }
        }
    }

    fun closeFragment() {
        // With an empty back stack the fragment opens the profile screen instead of removing
        // itself; otherwise it hides the keyboard, removes itself and marks the app manager
        // paused.
        if ((context as FragmentActivity).supportFragmentManager.backStackEntryCount == 0) {
            (currContex as NavigationBarActivity).openProfileInfo()
        } else {
            val imm: InputMethodManager? =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm!!.hideSoftInputFromWindow(view!!.windowToken, 0)
            (context as FragmentActivity).supportFragmentManager.beginTransaction().remove(this).commit()
            AppManager.getInstance()?.setFrmPaused()

        }
    }

    fun startShowing() {
        firstCall = false
        val params = JSONObject()
        from = 0
        lastCall = false
        // A new list rather than a cleared one, so the adapter keeps the old list until the first
        // page's callback sees size zero and builds a new adapter.
        subscriptionsList = ArrayList()
        params.put("from", from)
        params.put("count", count)

        loadSubscriptionsList(params)
    }

    override fun loadMoreItems() {
        if (!lastCall) {
            val params = JSONObject()
            params.put("from", from)
            params.put("count", count)
            loadSubscriptionsList(params)
        }
    }

    /**
     * The position indexes subscriptionsList, the same list the adapter displays; a position past
     * it (a row of a list being reloaded) is ignored.
     */
    override fun subscriptionsChangeChannelItemSubscribe(position: Int, isSubscribed: Boolean) {
        subscriptionsList.getOrNull(position)?.isSubscribed = isSubscribed
        subscriptionsListAdapter.notifyDataSetChanged()
    }

    /**
     * Same rule as the subscribe callback: a position past the list is skipped, but the adapter is
     * still notified.
     */
    override fun subscriptionsChangeChannelItemMute(position: Int, isMute: Boolean) {
        subscriptionsList.getOrNull(position)?.isMuted = isMute
        subscriptionsListAdapter.notifyDataSetChanged()
    }

    fun setOnListItemClick() {
        subscriptionsListView.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, position, row_id ->
                // Only subscribed channels open the channel screen
                if (subscriptionsList.getOrNull(position)?.isSubscribed == true) {
                    // The selected channel reaches ChannelSubscribedActivity through AppManager's
                    // static fields, not intent extras, so these must be set before startActivity.
                    AppManager.currSelectedChannelId = subscriptionsList[position].id
                    AppManager.currSelectedChannelType = "paid"
                    val intent = Intent(currContex, ChannelSubscribedActivity::class.java)
                    AppManager.currSelectedSubscribeChannel = subscriptionsList[position]
                    startActivity(intent)
                }
            }
    }

    fun loadSubscriptionsList(params: JSONObject) {
        // result is passed to post, but the handler below reads only its own json argument.
        val result = JSONObject()

        AppManager.apiController.post("get_user_subscriptions", 
            currContex,
            R.id.navigation_bar_activity, params,
            result
        ) { json ->
            view?.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_subscriptions)?.isRefreshing = false

            // json!! assumes the handler always receives a response; a response without "users"
            // only stops the spinner.
            if (json!!.has("users")) {
                val arr = json.getJSONArray("users")
                if (arr.length() > 0) {
                    // Example: with count 50, a first page of 50 moves from to 50 and leaves
                    // lastCall false; a following page of 12 moves it to 62 and sets lastCall.
                    from += arr.length()

                    // A page shorter than requested means there is nothing more to load
                    if (count > arr.length()) {
                        lastCall = true
                    }
                    // An empty list here means this response is the first page after startShowing.
                    // The adapter is therefore created and bound and the empty message hidden;
                    // later pages take the else branch.
                    if (subscriptionsList.size == 0) {
                        var obj: JSONObject
                        (0 until arr.length()).forEach { pos ->
                            obj = arr.getJSONObject(pos)
                            subscriptionsList.add(SubscribeChannelItem(obj, currContex))
                        }
                        subscriptionsListAdapter =
                            ChannelsListAdapter(
                                currContex as Activity,
                                this,
                                subscriptionsList,
                                "standart"
                            )
                        subscriptionsListView.adapter = subscriptionsListAdapter
                        view?.findViewById<StandartRegularTextView>(R.id.friends_list_empty_msg)?.visibility = View.GONE

                        // The click listener is reattached with each new adapter and reads
                        // subscriptionsList at click time.
                        setOnListItemClick()
                    } else {
                        var obj: JSONObject
                        (0 until arr.length()).forEach { pos ->
                            obj = arr.getJSONObject(pos)
                            subscriptionsList.add(SubscribeChannelItem(obj, currContex))
                        }
                        // setElements receives the same list instance that the new items were just
                        // appended to.
                        subscriptionsListAdapter.setElements(subscriptionsList)
                    }
                } else {
                    // An empty page shows the empty message only when nothing has been loaded yet;
                    // lastCall is left unchanged.
                    if (subscriptionsList.size == 0) {
                        view?.findViewById<StandartRegularTextView>(R.id.friends_list_empty_msg)?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
