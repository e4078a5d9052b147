/*
 * Loads the user's statistics from get_user_stats and fills the stats screen: the win percentage
 * as text and as a progress bar, the current level, the total quizzes, and a ListView with one
 * ProfileStatItem per entry of the "stats" object. Each field is applied only if its key is in the
 * response. Every load builds a new adapter over currItems, which keeps growing across loads
 * unless reload replaces it first.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters.ProfileStatListAdapter
import com.evvara.terramedicum.Models.ProfileStatItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import org.json.JSONObject

class StatsFragment : Fragment() {

    private var currItems:ArrayList<ProfileStatItem> = ArrayList() // будущие айтемы в листе
    private var adapeter: ProfileStatListAdapter? = null
    var statsListView:ListView? = null
    private lateinit var currContex: Context //текущий контекст

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_stats, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    //название лейаута - fragment_stats

    //експортные функции

    fun startShowing(){
        loadStatsList(JSONObject())
    }

    fun reload(){
        // Without this fresh list, the next response would add its stats after the ones already
        // shown.
        currItems = ArrayList()
        startShowing()
    }

    fun loadStatsList(params: JSONObject){

        var headers = JSONObject()
        AppManager.apiController.post("get_user_stats",currContex, R.id.navigation_bar_activity, params,headers,
        {result ->
            if(result!!.has("win_percent")){
                view?.findViewById<MuliRegularTextView>(R.id.fragment_stat_progress_text)?.text =  result.getInt("win_percent").toString() +"%"
                view?.findViewById<MuliRegularTextView>(R.id.fragment_stat_success_rate_body)?.text =  result.getInt("win_percent").toString() +"%"
                view?.findViewById<ProgressBar>(R.id.fragment_stat_progress_bar)?.setProgress(result.getInt("win_percent"))
            }

            if(result.has("current_level")){
                view?.findViewById<MuliRegularTextView>(R.id.fragment_stat_current_level_body)?.text = result.getString("current_level")
            }

            // totalCom stays 0 when the response has no "total", and that 0 is what each
            // ProfileStatItem then receives.
            var totalCom = 0
            if(result.has("total")){
                totalCom = result.getInt("total");
                view?.findViewById<MuliRegularTextView>(R.id.fragment_stat_total_quizzes_body)?.text = result.getString("total")

            }

            if(result.has("stats")){
                var stas = result.getJSONObject("stats")
                val iterator = stas.keys()
                while(iterator.hasNext()){
                    val statName = iterator.next() as String
                    // Each key of "stats" is a stat name, and its int value is the count handed to
                    // ProfileStatItem along with totalCom. A non-int value makes getInt throw
                    // JSONException.
                    val statProgress = stas.getInt(statName)
                    var currItem = ProfileStatItem(statName,statProgress,totalCom,currContex)
                    currItems.add(currItem)
                }
                statsListView = view?.findViewById<ListView>(R.id.fragment_stat_list)
                adapeter = ProfileStatListAdapter(currContex as Activity, currItems)
                statsListView?.adapter = adapeter
            }
        }
        )

    }
}
