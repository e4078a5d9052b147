/*
 * Shows a paged list of the user's past competitions from the get_user_competitions endpoint,
 * opens a comparison screen for a tapped entry, and can challenge the opponent named in the
 * fragment arguments. onAttach reads the historydata argument and starts the first page load at
 * once when opponentID is non-empty; otherwise startShowing has to be called from outside. The
 * first non-empty response builds the adapter, and later ones append to it. The from, firstCall
 * and lastCall fields keep paging in step, and loadMoreHistory, from the quizHistoryItemChange
 * interface, requests the next page.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory.Fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters.ProfileHistoryListAdapter
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters.quizHistoryItemChange
import com.evvara.terramedicum.Main.Fragments.StatsHistory.historydata
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.ProfileHistoryItem
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProfileHistoryFragment : Fragment(), quizHistoryItemChange {

    private var currInitInfo: historydata? = null // текущая инициализационная инфа
    private var currListView: ListView? = null
    private var historyArr: ArrayList<ProfileHistoryItem> = ArrayList()
    /**
     * Paging offset sent as "from". It grows by count after every non-empty page (0, then 20, then
     * 40), even when a page returns fewer than 20 items.
     */
    private var from = 0 //цифра с которой нужно продовжать загружать
    private var count = 20 // сколько получить
    /**
     * firstCall is cleared before the first request goes out, so repeated startShowing calls send
     * at most one request. lastCall is set once a page comes back empty, and after that
     * loadMoreHistory does nothing.
     */
    private var firstCall = true //было ли до этого первичное обращение к серверу
    private var lastCall = false //был ли последний запрос
    private var selectedCompetitionId = ""

    private var adapeter: ProfileHistoryListAdapter? = null
    private lateinit var currContex: Context //текущий контекст

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_history, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
        arguments?.let {
            // If the bundle lacks ARG_PARAM, get returns null and this non-null cast throws.
            currInitInfo = it.get(ARG_PARAM) as historydata
            if (currInitInfo!!.opponentID.length > 0)
                startShowing() //запускать тут?
        }
    }

    //название лейаута - fragment_profile_history

    //експортные функции

    //сдедать первичную загрузку

    public fun startShowing() {
        if (firstCall) {
            firstCall = false
            var initParams = JSONObject()
            initParams.put("from", from) //1 в сервак
            initParams.put("count", count) // 2 в сервак
            loadHistoryList(initParams)
        }
    }

    //загрузить больше истории
    @Throws(JSONException::class)
    public override fun loadMoreHistory() {
        if (lastCall == false) {
            var initParams = JSONObject()
            initParams.put("from", from) //1 в сервак
            initParams.put("count", count) // 2 в сервак
            loadHistoryList(initParams)
        }
    }


    //challengeOpponent функция для отправки на сервер запроса

    public fun challengeOpponent() {
        var params = JSONObject()
        var contactsArr = JSONArray()
        // Sends the single opponent from the arguments as a one-element contacts array, with a
        // fixed count of 10 and selectedCompetitionId. The !! throws if no arguments were set.
        var currOpponWithId = currInitInfo?.opponentID!!
        contactsArr.put(currOpponWithId)
        params.put("contacts", contactsArr)
        params.put("count", 10)
        params.put("competition", selectedCompetitionId)
        // The response is not inspected. The callback casts the host to NavigationBarActivity to
        // open the profile screen, so this fragment must live in that activity.
        AppManager.apiController.post("chalange_contacts", currContex, R.id.navigation_bar_activity,
                params
        ) { result ->
            (currContex as NavigationBarActivity).openProfileInfo()
        }
    }

    public fun showDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                // Only Yes sends the challenge. Cancel and No have null listeners and just dismiss
                // the dialog.
                DialogInterface.BUTTON_POSITIVE -> {
                    challengeOpponent()
                }
            }
        }
        val builder = AlertDialog.Builder(currContex)
        val dialog = builder.setTitle(R.string.challenge_dialog)
                .setNeutralButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, null)
                .create()
        dialog.show()
    }

    public fun setOnListItemClick() {
        currListView?.setOnItemClickListener { parent, v, position, id ->
            var intent = Intent(currContex, CompareQuizResultsActivity::class.java)
            // position indexes historyArr directly, so historyArr must list items in the same
            // order as the adapter rows. Each page is appended both to historyArr and to the
            // adapter.
            intent.putExtra("competition", historyArr[position].id)
            startActivity(intent)
        }
    }

    public fun loadHistoryList(params: JSONObject) {
        var headers = JSONObject()
        AppManager.apiController.post("get_user_competitions", currContex, R.id.navigation_bar_activity, params, headers
        ) { result ->
            if (result!!.has("array")) {
                var historyList = result.getJSONArray("array")

                if (historyList.length() != 0) {
                    from += count

                    // An empty historyArr means this is the first page, so the adapter and click
                    // handler are created here; later pages are handed to the adapter.
                    if (historyArr.size == 0) {
                        for (i in 0 until historyList.length()) {
                            var currObj = historyList.getJSONObject(i)
                            var currItem = ProfileHistoryItem(currObj, currContex)
                            historyArr.add(currItem)
                        }
                        currListView = view?.findViewById<ListView>(R.id.fragment_profile_history_list)
                        // The host context is cast to Activity for the adapter. This fragment is
                        // passed as the quizHistoryItemChange listener, the interface that
                        // loadMoreHistory overrides.
                        adapeter = ProfileHistoryListAdapter(currContex as Activity, this, historyArr)
                        currListView?.adapter = adapeter
                        setOnListItemClick()
                    } else {
                        var toAdd: ArrayList<ProfileHistoryItem> = ArrayList()
                        for (i in 0 until historyList.length()) {
                            var currObj = historyList.getJSONObject(i)
                            var currItem = ProfileHistoryItem(currObj, currContex)
                            historyArr.add(currItem)
                            toAdd.add(currItem)
                        }
                        adapeter?.addElements(toAdd)
                    }
                } else {
                    // An empty page marks the end of the history, and from is not advanced.
                    lastCall = true
                }
            }
        }
    }

    companion object {
        /**
         * Bundle key shared by newInstance, which stores the historydata, and onAttach, which
         * reads it back.
         */
        private var ARG_PARAM = "historyInfo"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param myObject History info passed to the fragment.
         * @return A new instance of fragment ProfileHistoryFragment.
         */
        fun newInstance(myObject: historydata) =
                ProfileHistoryFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_PARAM, myObject)
                    }
                }
    }
}
