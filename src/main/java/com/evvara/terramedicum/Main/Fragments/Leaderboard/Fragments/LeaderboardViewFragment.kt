/*
 * Shows one page of the leaderboard in a ListView wrapped in a SwipeRefreshLayout. The owning
 * LeaderboardFragment pushes data in through startShowing, which also hands over the activity, the
 * parent itself and the page position. The lateinit fields that startShowing sets stay unassigned
 * until that call. A pull to refresh empties the list by attaching an empty adapter, then asks the
 * parent to load the same position again.
 */
package com.evvara.terramedicum.Main.Fragments.Leaderboard.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evvara.terramedicum.Main.Fragments.Leaderboard.Adapters.LeaderboardListAdapter
import com.evvara.terramedicum.Main.Fragments.Leaderboard.LeaderboardFragment
import com.evvara.terramedicum.Models.LeaderboardItem
import com.evvara.terramedicum.R

class LeaderboardViewFragment : Fragment() {
    lateinit var parentFragment: LeaderboardFragment
    private lateinit var currContex: Context
    lateinit var leaderboardListView: ListView
    lateinit var leaderboardListAdapter: LeaderboardListAdapter
    var leaderboardList = ArrayList<LeaderboardItem>()
    lateinit var mainActivity: Activity
    /**
     * This page index goes back to parentFragment.loadData on refresh, and it is 1 until
     * startShowing sets it.
     */
    var parentPosition = 1

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_leaderboard_list, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener reads fields that only startShowing assigns, so a pull before that call
        // throws UninitializedPropertyAccessException, and the empty catch swallows it.
        view.findViewById<SwipeRefreshLayout>(R.id.fragment_leaderboard_list_view_refresh_subscriptions)?.setOnRefreshListener {
            try {
                leaderboardListAdapter = LeaderboardListAdapter(mainActivity, ArrayList<LeaderboardItem>())
                leaderboardListView.adapter = leaderboardListAdapter
                parentFragment.loadData(parentPosition)
            } catch (_: Exception) {

            }
        }
        view.findViewById<SwipeRefreshLayout>(R.id.fragment_leaderboard_list_view_refresh_subscriptions).isRefreshing = false

    }


    fun startShowing(currShowList: ArrayList<LeaderboardItem>, currActivity: Activity, fragmentCnt: LeaderboardFragment, currPosition: Int) {
        mainActivity = currActivity
        parentPosition = currPosition
        parentFragment = fragmentCnt
        // The !! means startShowing must be called only after onCreateView has produced a view, or
        // it throws.
        leaderboardListView = view?.findViewById<ListView>(R.id.fragment_leaderboard_list_view)!!
        // The refresh spinner started by a pull is turned off here, where the new data arrives.
        view?.findViewById<SwipeRefreshLayout>(R.id.fragment_leaderboard_list_view_refresh_subscriptions)?.isRefreshing = false
        // A fresh adapter wraps the caller's list directly, not the leaderboardList field.
        leaderboardListAdapter = LeaderboardListAdapter(currActivity, currShowList)
        leaderboardListView.adapter = leaderboardListAdapter

    }


}
