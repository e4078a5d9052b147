/*
 * Shows the user's quizzes as a paged, pull-to-refresh list, filtered by a chosen channel (a
 * university and department), and starts a quiz or opens its latest result when a row is tapped.
 * Every load goes through loadChannelsList. It posts get_my_quizzes with from, count and a filter,
 * then refreshes the channel list and selector label and appends the returned competitions.
 * startShowing, reload and the channel picker first reset the paging state (from, lastCall,
 * currListArr), while loadMoreItems continues from the stored offset. A tapped row gets one of two
 * dialogs, chosen by its played flag; both write the selection into AppManager before starting the
 * next activity.
 */
package com.evvara.terramedicum.Main.Fragments.MyQuizzes.Fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.MyQuizzes.Adapters.MyQuizzesListAdapter
import com.evvara.terramedicum.Main.Fragments.MyQuizzes.Components.myQuizzeslItemEdit
import com.evvara.terramedicum.Models.MyQuizzItem
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Also acts as the adapter's myQuizzeslItemEdit callback, receiving row taps and requests for the
 * next page.
 */
class MyQuizzesViewFragment : Fragment(), View.OnClickListener, myQuizzeslItemEdit {

    /**
     * Set in onAttach. Every dialog and API call uses it and casts it to Activity, so the fragment
     * must be attached before any load starts.
     */
    private lateinit var currContex: Context
    private var currListView: ListView? = null
    /**
     * Channels from the last response that carried a non-empty array; a response without one
     * leaves this unchanged.
     */
    private var channelsList: JSONArray = JSONArray()
    /**
     * Index into channelsList of the chosen channel, 0 until the user picks one; the dialogs read
     * that channel's type when starting a quiz.
     */
    private var channelsListSelected: Int = 0
    /**
     * Offset of the next page, advanced by each page's size: with count 20, a full first page
     * moves it from 0 to 20.
     */
    private var from: Int = 0
    private var adapeter: MyQuizzesListAdapter? = null
    /**
     * Set once a page returns fewer than count items or none; it stops loadMoreItems until the
     * next reset.
     */
    private var lastCall: Boolean = false
    /**
     * Items loaded since the last reset; an empty list tells the response callback that it holds
     * the first page.
     */
    private var currListArr: ArrayList<MyQuizzItem> = ArrayList()
    private var firstCall: Boolean = true
    /**
     * Sent as filter.type on every request; only startShowing sets it.
     */
    private var currMode: String = ""
    /**
     * Page size requested on every call and compared against each page's length to detect the end.
     */
    private var count: Int = 20
    /**
     * Channel type sent as filter.subtype; an empty value means no subtype filter is sent.
     */
    var currSelecetedType = ""

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_quizzes_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_my_quizzes)

        currListView = view.findViewById<ListView>(R.id.fragment_my_quizzes_list)!!

        // Pull to refresh reloads from offset 0 with the current subtype.
        swipe?.setOnRefreshListener { reload(currSelecetedType) }
        swipe.isRefreshing = false

        val channelsSelector = view.findViewById<StandartRegularTextView>(R.id.fragment_my_quizzes_university)

        channelsSelector?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.fragment_my_quizzes_university -> {
                // The picker opens only when there is more than one channel to choose from.
                if(channelsList.length() > 1)
                    showMultiChoise(channelsList)
            }
        }
    }

    /**
     * Labels each channel as university plus department name. On a pick it finds the channel whose
     * label matches; the loop does not stop early, so if two channels share a label the last one
     * wins.
     */
    fun showMultiChoise(currList:JSONArray) {
        val list = ArrayList<String>()

        for (i in 0 until currList.length()) {
            val channel = currList.get(i) as JSONObject
            list.add(channel.getString("university") + ", " + channel.getString("department_name"))
        }

        val dialog: AlertDialog

        dialog = AlertDialog.Builder(currContex).setTitle(R.string.set_option_title)
                .setNegativeButton(R.string.dismiss, null)
                .setSingleChoiceItems(list.toTypedArray(), -1) { dialog, which ->
                    val iso = list[which]

                    var selected = JSONObject()
                    for (i in 0 until currList.length()) {
                        val channel = currList.get(i) as JSONObject
                        if ((channel.getString("university") + ", " + channel.getString("department_name")).equals(iso)) {
                            channelsListSelected = i
                            selected = channel
                        }
                    }

                    // Resets paging so the new channel's quizzes replace the old list, then loads
                    // page one with that channel's type as the subtype.
                    firstCall = false
                    lastCall = false
                    from = 0
                    currListArr = ArrayList()
                    val myParams = JSONObject()
                    myParams.put("from", from)
                    myParams.put("count", count)
                    val filters = JSONObject()
                    currSelecetedType = selected.getString("type")
                    filters.put("subtype", selected.getString("type"))
                    myParams.put("filter", filters)
                    loadChannelsList(myParams)

                    dialog.dismiss()
                }
                .create()

        dialog.show()
    }

    /**
     * The parameter shadows the property of the same name; an empty value sends no subtype filter,
     * and the stored currSelecetedType is left unchanged.
     */
    fun reload(currSelecetedType: String = "") {
        firstCall = false
        lastCall = false
        from = 0
        currListArr = ArrayList()
        val params = JSONObject()
        params.put("from", from)
        params.put("count", count)

        if(currSelecetedType.length > 0) {
            val filter = JSONObject()
            filter.put("subtype", currSelecetedType)
            params.put("filter", filter)
        }

        loadChannelsList(params)
    }

    /**
     * Asked for by the adapter. It does nothing once lastCall is set and otherwise reuses the
     * stored offset and subtype.
     */
    override fun loadMoreItems() {
        if (!lastCall) {
            val myParams = JSONObject()
            myParams.put("from", from)
            myParams.put("count", count)
            if (currSelecetedType.length > 0) {
                val filter = JSONObject()
                filter.put("subtype", currSelecetedType)
                myParams.put("filter", filter)
            }
            loadChannelsList(myParams)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    /**
     * Stores the type filter, resets paging and loads page one without a subtype filter.
     */
    fun startShowing(tmpMode: String) {
        currMode = tmpMode
        firstCall = false
        lastCall = false
        from = 0
        currListArr = ArrayList()
        val params = JSONObject()
        params.put("from", from)
        params.put("count", count)
        loadChannelsList(params)
    }


    /**
     * Adds filter.type to the params it is given, so the caller's object is changed. The callback
     * reaches views through view?, so those updates are skipped once the fragment's view is gone,
     * while the fields still change.
     */
    fun loadChannelsList(params: JSONObject) {

        if(!params.has("filter")) {
            params.put("filter", JSONObject())
        }
        val filter = params.getJSONObject("filter")
        filter.put("type", currMode)
        params.put("filter", filter)

        AppManager.apiController.post("get_my_quizzes", currContex, R.id.navigation_bar_activity, params, JSONObject()) { response ->
            view?.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh_my_quizzes)?.isRefreshing = false
            // Only replace the channels when the response holds a non-empty array
            if (response!!.has("channels") && response.getString("channels").length > 2) {
                channelsList = response.getJSONArray("channels")
            }
            // Refreshes the selector label only if the stored index still fits the current channel
            // list.
            if (channelsListSelected < channelsList.length()) view?.findViewById<StandartRegularTextView>(R.id.fragment_my_quizzes_university)?.let { channelsSelector ->
                channelsSelector.text = HtmlCompat.fromHtml("<u>" + (channelsList.get(channelsListSelected) as JSONObject).getString("university") + ", " + (channelsList.get(channelsListSelected) as JSONObject).getString("department_name") + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            // A response without a competitions key leaves the list and paging untouched.
            if (response.has("competitions")) {
                val competitions = response.getJSONArray("competitions")
                if (competitions.length() != 0) {
                    view?.findViewById<StandartRegularTextView>(R.id.fragment_my_quizzes_empty_msg)?.let { emptyMsg ->
                        emptyMsg.visibility = View.GONE
                    }
                    from += competitions.length()
                    // A short page means the end of the data: with count 20 and 7 items returned,
                    // from rises by 7 and no further pages are requested.
                    if (count > competitions.length()) {
                        lastCall = true
                    }
                    // The first page after a reset builds a new adapter over currListArr. Later
                    // pages append to currListArr and also hand only the new items to the existing
                    // adapter.
                    if(currListArr.size == 0) {
                        for (i in 0 until competitions.length()) {
                            val competition = competitions.getJSONObject(i)
                            val quiz = MyQuizzItem(competition, currContex)
                            currListArr.add(quiz)
                        }
                        currListView = view?.findViewById(R.id.fragment_my_quizzes_list)

                        currListView?.visibility = View.VISIBLE
                        adapeter = MyQuizzesListAdapter(currContex as Activity, this as myQuizzeslItemEdit, currListArr)
                        currListView?.adapter = adapeter
                        setOnListItemClick()
                    } else {
                        val newList : ArrayList<MyQuizzItem> = ArrayList()
                        for (i in 0 until competitions.length()) {
                            val competition = competitions.getJSONObject(i)
                            val channel = MyQuizzItem(competition, currContex)
                            currListArr.add(channel)
                            newList.add(channel)
                        }
                        adapeter?.addElements(newList)
                    }

                } else {
                    // An empty result with nothing loaded installs an adapter over the empty list
                    // and shows the empty message; in either case no further pages are requested.
                    if (currListArr.size == 0) {
                        adapeter = MyQuizzesListAdapter(currContex as Activity, this as myQuizzeslItemEdit, currListArr)
                        currListView?.adapter = adapeter
                        view?.findViewById<StandartRegularTextView>(R.id.fragment_my_quizzes_empty_msg)?.let { emptyMsg ->
                            emptyMsg.visibility = View.VISIBLE
                        }
                    }
                    lastCall = true
                }
            }
        }
    }


    /**
     * Rows whose played value is 1 get the replay dialog with a results option; every other row
     * gets the first-play dialog.
     */
    override fun onItemClicked(position: Int) {
        if (currListArr[position].played == 1) {
            showDialogagain(position)

        } else {
            showDialogFirst(position)
        }
    }

    fun setOnListItemClick() {
        currListView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {

            }
        })
    }

    /**
     * On yes, stores the user as the selected channel, the chosen channel's type, and the quiz id
     * as challengeCompetition. It then replaces the host activity's intent with one for
     * GeneratingPatientActivity, adds NEW_TASK and CLEAR_TOP, and starts it. Every button notifies
     * the adapter first.
     */
    fun showDialogFirst(position: Int) {


        val dialog: AlertDialog

        dialog = AlertDialog.Builder(currContex).setTitle(R.string.play_own_quiz_dialog)
                .setPositiveButton(R.string.yes) { dialog, which ->
                    adapeter?.notifyDataSetChanged()
                    if(which == AlertDialog.BUTTON_POSITIVE) {
                        AppManager.currSelectedChannelId = AppManager.prefs.userId
                        AppManager.currSelectedChannelType = (channelsList.get(channelsListSelected) as JSONObject).getString("type")
                        AppManager.currSelectedChannelTitle = AppManager.prefs.profileFullName
                        AppManager.challengeCompetition = currListArr[position].id
                        (currContex as Activity).setIntent(Intent(currContex, GeneratingPatientActivity::class.java))
                        (currContex as Activity).intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity((currContex as Activity).intent)
                    }
                }
                .setNegativeButton(R.string.no) { dialog, which ->
                    adapeter?.notifyDataSetChanged()
                }

                .create()

        dialog.show()
    }

    /**
     * Play again does the same as in showDialogFirst. View latest result stores the item's result
     * and quiz in AppManager and the quiz id in prefs, then opens CompareQuizResultsActivity with
     * that id as the competition extra.
     */
    fun showDialogagain(position: Int) {


        val dialog: AlertDialog

        dialog = AlertDialog.Builder(currContex).setTitle(R.string.you_have_already_played_this_quiz)
                .setNeutralButton(R.string.cancel) { dialog, which ->
                    adapeter?.notifyDataSetChanged()
                }
                .setPositiveButton(R.string.play_again) { dialog, which ->
                    adapeter?.notifyDataSetChanged()
                    if(which == AlertDialog.BUTTON_POSITIVE) {
                        AppManager.currSelectedChannelId = AppManager.prefs.userId
                        AppManager.currSelectedChannelType = (channelsList.get(channelsListSelected) as JSONObject).getString("type")
                        AppManager.currSelectedChannelTitle = AppManager.prefs.profileFullName
                        AppManager.challengeCompetition = currListArr[position].id
                        (currContex as Activity).setIntent(Intent(currContex, GeneratingPatientActivity::class.java))
                        (currContex as Activity).intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity((currContex as Activity).intent)
                    }
                }
                .setNegativeButton(R.string.view_latest_result) { dialog, which ->
                    adapeter?.notifyDataSetChanged()
                    if(which == AlertDialog.BUTTON_NEGATIVE) {
                        // Without a stored result this button only closes the dialog.
                        if(currListArr[position].result != null) {
                            AppManager.currSelectedChannelId = AppManager.prefs.userId
                            AppManager.currSelectedChannelType = (channelsList.get(channelsListSelected) as JSONObject).getString("type")
                            AppManager.currSelectedChannelTitle = AppManager.prefs.profileFullName
                            AppManager.quizResult = currListArr[position].result!!
                            AppManager.quiz = currListArr[position].quiz!!
                            val intent = Intent(currContex, CompareQuizResultsActivity::class.java)
                            AppManager.prefs.currentQuiz = currListArr[position].id
                            intent.putExtra("competition", currListArr[position].id)
                            startActivity(intent)
                        }

                    }
                }

                .create()

        dialog.show()
    }
}
