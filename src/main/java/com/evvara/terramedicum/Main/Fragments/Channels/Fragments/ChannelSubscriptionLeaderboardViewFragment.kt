/*
 * Shows the leaderboard for the currently selected subscribed channel in a list. The fragment only
 * inflates its layout; a caller must then invoke startShowing once the view exists. startShowing
 * posts a "get_leaderboard" request for that channel, copies the returned played and total quiz
 * counts onto the shared channel object, and fills the ListView from the returned leaderboard
 * array through LeaderboardListAdapter.
 */
package com.evvara.terramedicum.Main.Fragments.Channels.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Leaderboard.Adapters.LeaderboardListAdapter
import com.evvara.terramedicum.Models.LeaderboardItem
import org.json.JSONObject

class ChannelSubscriptionLeaderboardViewFragment : Fragment() {
    /**
     * Set in onAttach and read by startShowing, so startShowing needs the fragment to be attached
     * first.
     */
    private lateinit var currContex: Context
    lateinit var leaderboardListAdapter: LeaderboardListAdapter
    lateinit var leaderboardListView: ListView
    var leaderboardList = ArrayList<LeaderboardItem>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_subscription_leaderboard_list, container, false)
        return rootView
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }
    fun startShowing(currActivity: Activity) {
        // Throws if the view is not created yet, so startShowing must run after onCreateView.
        leaderboardListView = (this.view?.findViewById(R.id.fragment_subscription_leaderboard_list_view) as ListView?)!!
        // Resets the list so a repeated call does not append to earlier results.
        leaderboardList = ArrayList<LeaderboardItem>()
        val result = JSONObject()
        val params = JSONObject()
        params.put("channel_id", AppManager.currSelectedSubscribeChannel?.id)
        AppManager.apiController.post("get_leaderboard", currContex,R.id.curr_subscription_channel_page_root, params, result, {
            if(it!!.has("played_quiz")) {
                AppManager.currSelectedSubscribeChannel?.playedQuiz = it.getInt("played_quiz")
            }
            if(it.has("total_quiz")) {
                AppManager.currSelectedSubscribeChannel?.totalQuiz = it.getInt("total_quiz")
            }
            if(it.has("leaderboard")) {
                val leaders = it.getJSONArray("leaderboard")
                val leaderboardItemList = ArrayList<LeaderboardItem>()
                // With an empty array the range 0..-1 has no steps, so the list shows no rows.
                for(i in 0..(leaders.length()-1)) {
                    val leadObj = leaders[i] as JSONObject
                    val leadItem = LeaderboardItem(leadObj, currContex)
                    leaderboardList.add(leadItem)
                }
                // A new adapter is built on each response instead of refreshing the previous one.
                leaderboardListAdapter = LeaderboardListAdapter(currActivity, leaderboardList)
                leaderboardListView.adapter = leaderboardListAdapter
            }
        })
    }
}
