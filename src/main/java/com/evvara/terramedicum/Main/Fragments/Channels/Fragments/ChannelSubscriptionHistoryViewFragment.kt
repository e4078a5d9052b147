/*
 * Shows the selected subscribed channel's played/total quiz counter and progress bar, and a paged
 * list of past competitions fetched from the "get_user_competitions" endpoint. startShowing draws
 * the counter from AppManager.currSelectedSubscribeChannel and sends the first page request only
 * once, while loadMoreHistory, the quizHistoryItemChange hook, asks for later pages. The fields
 * from and lastCall carry paging state between responses. Each page is parsed into
 * ProfileHistoryItem objects, and items without a result are dropped. Tapping a row stores that
 * item's result and quiz in AppManager and opens CompareQuizResultsActivity.
 */
package com.evvara.terramedicum.Main.Fragments.Channels.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters.ProfileHistoryListAdapter
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters.quizHistoryItemChange
import com.evvara.terramedicum.Models.ProfileHistoryItem
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import org.json.JSONObject
import kotlin.math.roundToInt

class ChannelSubscriptionHistoryViewFragment : Fragment(), quizHistoryItemChange {
    /**
     * Set in onAttach, so the fragment must be attached before any request runs; it is also cast
     * to Activity when the adapter is built.
     */
    private lateinit var currContex : Context
    private var adapeter: ProfileHistoryListAdapter? = null

    private var currListView : ListView? = null
    /**
     * Offset of the next page to request; it is advanced by each response.
     */
    private var from = 0
    /**
     * Page size; a response shorter than this marks the end of the list.
     */
    private var count = 200

    /**
     * Once true, loadMoreHistory sends no more requests.
     */
    private var lastCall = false

    private var historyArr: ArrayList<ProfileHistoryItem> = arrayListOf()
    /**
     * Makes startShowing load the first page only once; later calls only redraw the counter and
     * bar.
     */
    private var firstCall = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_subscription_history_list, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun loadMoreHistory() {
        if (!lastCall) {
            var params = JSONObject()
            params.put("from", from)
            params.put("count", count)
            loadHistoryList(params)
        }
    }

    public fun startShowing(currActivity: Activity) {
        view?.findViewById<MuliRegularTextView>(R.id.curr_subscription_games_count_title)?.let {
            it.text = "${AppManager.currSelectedSubscribeChannel?.playedQuiz.toString()}/${AppManager.currSelectedSubscribeChannel?.totalQuiz.toString()}"
        }
        // A zero total skips the division and shows the bar as full.
        if (AppManager.currSelectedSubscribeChannel?.totalQuiz!! > 0) {
            view?.findViewById<ProgressBar>(R.id.curr_subscription_games_count)
                ?.let {
                    // For example, 3 played of 8 total gives 37.5, rounded to 38.
                    val prg = (AppManager.currSelectedSubscribeChannel?.playedQuiz?.toFloat()!! / (AppManager.currSelectedSubscribeChannel?.totalQuiz?.toFloat()!!)) * 100
                    it.progress = prg.roundToInt()
                }
        }
        else {
            view?.findViewById<ProgressBar>(R.id.curr_subscription_games_count)
                ?.let {
                    it.progress = 100
                }
        }
        if (firstCall) {
            firstCall = false
            var params = JSONObject()
            params.put("from", from)
            params.put("count", count)
            loadHistoryList(params)
        }
    }

    fun loadHistoryList(params: JSONObject) {
        var opt = JSONObject()
        // This puts channel_id into the caller's params object itself, rather than into a copy.
        params.put("channel_id", AppManager.currSelectedSubscribeChannel?.id)
        AppManager.apiController.post("get_user_competitions", currContex, R.id.navigation_bar_activity, params, opt) { response ->
            if (response!!.has("played_quiz")) {
                // These counts update the shared channel model but do not redraw the counter or
                // bar; the next startShowing call shows them.
                AppManager.currSelectedSubscribeChannel?.playedQuiz = (response.getInt("played_quiz"))
            }
            if (response.has("total_quiz")) {
                AppManager.currSelectedSubscribeChannel?.totalQuiz = (response.getInt("total_quiz"))
            }
            if (response.has("competitions")) {
                var arrHistory = response.getJSONArray("competitions")

                if (arrHistory.length() != 0) {
                    view?.findViewById<StandartRegularTextView>(R.id.fragment_profile_history_empty_msg)
                        ?.let {
                            it.visibility = View.GONE
                        }
                    from += arrHistory.length()
                    // With count 200, a page of 150 rows is taken as the last one.
                    if (count > arrHistory.length()) {
                        lastCall = true
                    }
                    // The first non-empty page binds the list view and creates the adapter; later
                    // pages are added both to historyArr and to the adapter through addElements.
                    if (historyArr.size == 0) {
                        for (i in 0 until arrHistory.length()) {
                            val currItem = arrHistory.getJSONObject(i)
                            val tempObj = ProfileHistoryItem(currItem, currContex)
                            if (tempObj.result != null) {
                                historyArr.add(tempObj)
                            }
                        }

                        currListView = view?.findViewById(R.id.fragment_subscription_history_list)
                        currListView?.visibility = View.VISIBLE
                        adapeter = ProfileHistoryListAdapter(currContex as Activity, this, historyArr)
                        currListView?.adapter = adapeter
                        setOnListItemClick()
                    }
                    else {
                        var temp = arrayListOf<ProfileHistoryItem>()
                        for (i in 0 until arrHistory.length()) {
                            val currItem = arrHistory.getJSONObject(i)
                            val tempObj = ProfileHistoryItem(currItem, currContex)
                            if (tempObj.result != null) {
                                historyArr.add(tempObj)
                                temp.add(tempObj)
                            }
                        }
                        adapeter?.addElements(temp)
                    }
                } else {
                    // An empty first response shows the empty message over an adapter with no
                    // rows. In both the empty and the non-empty case, paging stops.
                    if (historyArr.size == 0) {
                        adapeter = ProfileHistoryListAdapter(currContex as Activity, this, historyArr)
                        currListView?.adapter = adapeter

                        view?.findViewById<StandartRegularTextView>(R.id.fragment_profile_history_empty_msg)
                            ?.let {
                                it.visibility = View.VISIBLE
                            }
                    }
                    lastCall = true
                }
            }
        }
    }

    fun setOnListItemClick() {
        currListView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The row position indexes historyArr directly, so the list rows must stay in the
                // same order as historyArr.
                AppManager.quizResult = historyArr[position].result!!
                AppManager.quiz = historyArr[position].quiz!!
                var intent = Intent(currContex, CompareQuizResultsActivity::class.java)
                // The same competition id is saved in prefs and also passed as the "competition"
                // extra.
                AppManager.prefs.currentQuiz = historyArr[position].id
                intent.putExtra("competition", historyArr[position].id)
                startActivity(intent)
            }
        }
    }
}
