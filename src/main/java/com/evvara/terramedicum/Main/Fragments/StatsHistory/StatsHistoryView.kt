/*
 * Shows a paged list of the user's past competitions, a stats header, a favourites filter and,
 * when opened for an opponent, a confirmation popup for challenging them. onAttach stores the
 * context, reads the historydata argument and wires the popup buttons, which live in the host
 * activity's layout. onViewCreated wires the fragment's own clicks and calls startShowing, which
 * requests the first page through loadHistoryList. Each response adds rows to historyArr, builds
 * or extends the adapter and refreshes the stats. Later pages come through loadMoreHistory. The
 * paging state from, count, firstCall and lastCall is shared by these methods, and a filter change
 * resets it through reloadData.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters.ProfileHistoryListAdapter
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Adapters.quizHistoryItemChange
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Components.HistoryItemView
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Models.ProfileHistoryItem
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.Utils.Components.CircleProgressBar
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Besides taking clicks, the fragment serves as the callback target for the list rows through
 * favoriresChange and quizHistoryItemChange; favoriresItemClicked and loadMoreHistory are its
 * overrides of those callbacks.
 */
public class StatsHistoryView : Fragment(), View.OnClickListener, HistoryItemView.favoriresChange,
    quizHistoryItemChange {

    /**
     * Argument read in onAttach. A non-empty opponentID puts the fragment in opponent mode:
     * requests carry opponent_id, the back arrow and stats panel are hidden, and a row tap opens
     * the challenge popup instead of the results screen.
     */
    private var param1: historydata? = null
    /**
     * Assigned in onAttach, so any method that uses it before attach throws the lateinit
     * exception.
     */
    private lateinit var currContex: Context
    /**
     * True while the challenge popup is visible; the back arrow and list taps do nothing while it
     * is set.
     */
    var isPopupActive = false

    /**
     * A Kotlin var named isPopupActive already gets a JVM setter called setPopupActive, so this
     * function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("setPopupActiveAccessor")
    fun setPopupActive(value: Boolean) {
        isPopupActive = value
    }

    /**
     * Created in loadHistoryList, either on the first non-empty page or when the first response is
     * empty.
     */
    private var adapeter: ProfileHistoryListAdapter? = null
    /**
     * Rows in display order; positions passed from the adapter and the ListView are used as
     * indexes into this list. reloadData replaces it with a new empty list.
     */
    private var historyArr: ArrayList<ProfileHistoryItem> = ArrayList()

    /**
     * Makes startShowing send only one initial request per creation or reload.
     */
    private var firstCall = true
    private var currListView: ListView? = null
    /**
     * Set once a page comes back short or empty; after that loadMoreHistory sends nothing.
     */
    private var lastCall = false
    /**
     * Page size sent with every request. from is the offset of the next page and grows by the
     * number of competitions received.
     */
    private var count = 20
    private var from = 0
    /**
     * Id of the row tapped in opponent mode, sent as the competition in challengeOpponent.
     */
    private var selectedCompetitionId = ""

    /**
     * When true, loadHistoryList adds favourites=1 to each request.
     */
    var isFavoritesSelected = false
    /**
     * Row index chosen in showDialog and read when the Yes button confirms the challenge.
     */
    private var selectedPosition = -1

    companion object {

        private const val ARG_PARAM = "historyInfo"

        /**
         * Stores the object as a Parcelable under ARG_PARAM so that onAttach can read it back.
         */
        fun newInstance(myObject: historydata): StatsHistoryView {
            val fragment = StatsHistoryView()
            val args = Bundle()
            args.putParcelable(ARG_PARAM, myObject)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_profile_history_stats,container, false)
    }

    /**
     * Tracks whether the filter panel is open. The panel and the stats panel swap visibility on
     * each toggle.
     */
    var isFitlerShown : Boolean = false
    fun showHideFilter() {
        if (!isFitlerShown) {
            isFitlerShown = true
            this.view?.findViewById<ConstraintLayout>(R.id.filter_body_cnt)?.visibility = VISIBLE
            this.view?.findViewById<ConstraintLayout>(R.id.history_stat_info_cnt)?.visibility = GONE
        } else {
            isFitlerShown = false
            this.view?.findViewById<ConstraintLayout>(R.id.filter_body_cnt)?.visibility = GONE
            // The stats panel comes back only outside opponent mode, which matches onViewCreated
            // hiding it for opponents.
            if (param1 == null || param1!!.opponentID.length == 0) {
                this.view?.findViewById<ConstraintLayout>(R.id.history_stat_info_cnt)?.visibility = VISIBLE
            }
        }
    }

    /**
     * Flips the favourite flag and refreshes the adapter before the request goes out, so the star
     * changes at once. The response callback does nothing, and the local flag keeps its new value
     * whatever the server returns.
     */
    override fun favoriresItemClicked(position: Int) {
        val params = JSONObject()
        var apiFuncKey = ""
        val loadingParams = JSONObject()
        loadingParams.put("loadingText", "")
        if (!historyArr[position].isFavourite) {
            historyArr[position].isFavourite = true
            params.put("id", historyArr[position].id)
            params.put("type", "competition")
            apiFuncKey = "add_to_favourites"
        } else {
            historyArr[position].isFavourite = false
            params.put("id", historyArr[position].id)
            params.put("type", "competition")
            apiFuncKey = "remove_from_favourites"
        }
        adapeter?.notifyDataSetChanged()
        AppManager.apiController.post(
            apiFuncKey,
            currContex,
            R.id.navigation_bar_activity,
            params,
            loadingParams
        ) { response ->

        }
    }

    /**
     * Resets paging and starts from the first page. The adapter still holds the old list until
     * loadHistoryList sees the empty historyArr and builds a new adapter.
     */
    fun reloadData() {
        from = 0
        firstCall = true
        lastCall = false
        historyArr = ArrayList<ProfileHistoryItem>()
        startShowing()
    }

    /**
     * Any value other than "all" selects favourites, and onClick passes "favorite". After
     * restyling the icons and titles, it closes the panel and reloads so the first page is fetched
     * again with or without the favourites flag.
     */
    fun onFilterItemClicked(type: String) {
        if (type == "all") {
            isFavoritesSelected = false
            this.view?.findViewById<ImageView>(R.id.filter_img)?.setImageResource(R.drawable.filter_empty)
            this.view?.findViewById<ImageView>(R.id.filter_favorite_img)?.setImageResource(R.drawable.filter_favorites)
            this.view?.findViewById<MuliRegularTextView>(R.id.filter_favorite_title)?.setTextColor(Color.parseColor("#768391"))
            this.view?.findViewById<MuliRegularTextView>(R.id.filter_all_title)?.setTextColor(Color.parseColor("#000000"))

        } else {
            isFavoritesSelected = true
            this.view?.findViewById<ImageView>(R.id.filter_img)?.setImageResource(R.drawable.filter_filtered)
            this.view?.findViewById<ImageView>(R.id.filter_favorite_img)?.setImageResource(R.drawable.favorites_star_icon)
            this.view?.findViewById<MuliRegularTextView>(R.id.filter_favorite_title)?.setTextColor(Color.parseColor("#000000"))
            this.view?.findViewById<MuliRegularTextView>(R.id.filter_all_title)?.setTextColor(Color.parseColor("#768391"))
        }
        showHideFilter()
        reloadData()
    }

    override fun onClick(v: View?) {
        val id = v?.id
        when(id) {
            R.id.profile_history_stat_back_arrow -> {
                // The back arrow is ignored while the challenge popup is showing.
                if (!isPopupActive) {
                    (currContex as NavigationBarActivity).openProfileInfo()
                }
            }
            R.id.filter_title -> {
                showHideFilter()
            }
            R.id.filter_img -> {
                showHideFilter()
            }

            R.id.filer_all_favorites -> {
                onFilterItemClicked("favorite")
            }
            R.id.filer_all_item -> {
                onFilterItemClicked("all")
            }
            // Tapping the dimmed background, No and Yes all close the popup; only Yes goes on to
            // send the challenge.
            R.id.challenege_patient_backroud_disable -> {
                isPopupActive = false
                (currContex as Activity).findViewById<View>(R.id.layout_challenege_confirmation_popup).visibility =
                    View.GONE
                (currContex as Activity).findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable).visibility =
                    View.GONE
            }

            R.id.challenge_confirm_no -> {
                isPopupActive = false
                (currContex as Activity).findViewById<View>(R.id.layout_challenege_confirmation_popup).visibility =
                    View.GONE
                (currContex as Activity).findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable).visibility =
                    View.GONE
            }

            R.id.challenge_confirm_yes -> {
                isPopupActive = false
                (currContex as Activity).findViewById<View>(R.id.layout_challenege_confirmation_popup).visibility =
                    View.GONE
                (currContex as Activity).findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable).visibility =
                    View.GONE
                // Uses the position that showDialog saved when the popup was opened.
                challengeOpponent(selectedPosition)
            }

        }
    }

    /**
     * The popup views belong to the activity layout rather than the fragment view, so they are
     * looked up through the activity here. Safe calls skip any of them that the layout does not
     * contain.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
        if (arguments != null) {
            // When arguments are present they must hold a historydata under ARG_PARAM, as
            // newInstance puts it; if that entry is null, the cast to a non-null type throws.
            param1 = arguments?.get(ARG_PARAM) as historydata
            if (param1!!.opponentID.length > 0) {
            }
        }

        (currContex as Activity).findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable)?.setOnClickListener(this)
        (currContex as Activity).findViewById<StandartRegularTextView>(R.id.challenge_confirm_no)?.setOnClickListener(this)
        (currContex as Activity).findViewById<StandartRegularTextView>(R.id.challenge_confirm_yes)?.setOnClickListener(this)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.profile_history_stat_back_arrow).setOnClickListener(this)
        // In opponent mode there is no back arrow and no stats panel, so both are hidden.
        if (param1 != null && param1!!.opponentID.length > 0) {
            view.findViewById<ImageView>(R.id.profile_history_stat_back_arrow).visibility = GONE
            view.findViewById<ConstraintLayout>(R.id.history_stat_info_cnt).visibility = GONE
        }

        view.findViewById<ImageView>(R.id.filter_img).setOnClickListener(this)
        view.findViewById<MuliRegularTextView>(R.id.filter_title).setOnClickListener(this)

        view.findViewById<ConstraintLayout>(R.id.filer_all_item).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.filer_all_favorites).setOnClickListener(this)
        // Loads the first page once the views exist, since the response callback looks them up
        // through this.view.
        startShowing()
    }


    /**
     * A field is shown only when it is present, non-empty and not the text "null", which is what
     * getString returns for a JSON null. The percentage is shown as an integer, and the progress
     * value is that number divided by 100: a win_percent of 75 gives "75%" and progress 0.75.
     */
    fun showStatInfo(response : JSONObject) {
        if (response.has("win_percent") && response.getString("win_percent").length > 0 && response.getString("win_percent") != "null") {
            this.view?.findViewById<StandartRegularTextView>(R.id.fragment_stat_progress_text)?.setText(response.getInt("win_percent").toString() + "%")
            this.view?.findViewById<CircleProgressBar>(R.id.fragment_stat_progress_bar)?.setProgress(response.getDouble("win_percent").toFloat() / 100)
        }
        if (response.has("efficiency") && response.getString("efficiency").length > 0 && response.getString("efficiency") != "null") {
            this.view?.findViewById<StandartRegularTextView>(R.id.fragment_stat_efficiency_progress_text)?.setText(response.getInt("efficiency").toString() + "%")
            this.view?.findViewById<CircleProgressBar>(R.id.fragment_stat_efficiency_progress_bar)?.setProgress(response.getDouble("efficiency").toFloat() / 100)
        }

        // The label is built as level_low + separator + a space + the value; score below uses the
        // same pattern.
        if (response.has("current_level") && response.getString("current_level").length > 0 && response.getString("current_level") != "null") {
            this.view?.findViewById<StandartRegularTextView>(R.id.fragment_stat_current_level_body)?.setText(
                getString(R.string.level_low) + getString(
                    R.string.separator
                ) + " " + response.getString("current_level"))
        }
        if (response.has("score") && response.getString("score").length > 0 && response.getString("score") != "null") {
            this.view?.findViewById<StandartRegularTextView>(R.id.fragment_stat_current_score_body)?.setText(
                getString(R.string.score) + getString(
                    R.string.separator
                ) + " " + response.getString("score"))
        }
    }

    /**
     * Does nothing after the first call until reloadData sets firstCall again, which stops
     * repeated initial loads.
     */
    fun startShowing() {
        if (firstCall) {
            firstCall = false
            val params = JSONObject()
            if (param1 != null && param1!!.opponentID.length > 0) {
                params.put("opponent_id", param1!!.opponentID)
            }
            params.put("from", from)
            params.put("count", count)
            loadHistoryList(params)
        }
    }
    /**
     * Asks for the next page at the current from offset, with the same opponent parameter as the
     * first request. Once lastCall is set, no further requests are made.
     */
    override fun loadMoreHistory() {
        if (!lastCall) {
            val params = JSONObject()
            if (param1 != null && param1!!.opponentID.length > 0) {
                params.put("opponent_id", param1!!.opponentID)
            }
            params.put("from", from)
            params.put("count", count)
            loadHistoryList(params)
        }
    }

    /**
     * Sends the opponent's id as the only entry of the contacts array, with count 10, the selected
     * competition and the level of the chosen row. When the response arrives, it switches the
     * activity to the challenges tab. It requires param1 and its opponentID to be non-null.
     */
    fun challengeOpponent(position: Int) {
        val requestParams = JSONObject()
        val moreDetails = JSONArray()
        moreDetails.put(param1?.opponentID!!)
        requestParams.put("contacts", moreDetails)
        requestParams.put("count", 10)
        requestParams.put("competition", selectedCompetitionId)
        requestParams.put("level", historyArr[position].result?.level)
        AppManager.apiController.post("chalange_contacts", currContex, R.id.navigation_bar_activity, requestParams) { response ->
            (currContex as NavigationBarActivity).startNavigationWithOpenTab("challeneges")
        }
    }

    /**
     * Hides the soft keyboard first, which needs the fragment view to exist. It then removes this
     * fragment in its own transaction and tells AppManager that the fragment is paused.
     */
    fun closeFragment() {
        val imm = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        val supportF = (this.context as FragmentActivity).supportFragmentManager.beginTransaction()
        supportF.remove(this)
        supportF.commit()
        AppManager.instance?.setFrmPaused()
    }
    /**
     * Fills the activity-level popup and shows it. The message replaces __USER_NAME__ with the
     * opponent's full name, which must be non-null. The description has three lines: quiz title,
     * the text of the last diagnosis in the result, and the level.
     */
    fun showDialog(position: Int) {
        isPopupActive = true
        selectedPosition = position
        val fullName = param1?.fullName!!
        var diagnosis : Diagnosis? = null
        val diagnises = historyArr[position].result?.diagnoses
        if (diagnises != null) {
            // Picks the last diagnosis; an empty diagnoses list would make this index -1.
            diagnosis = diagnises[diagnises.size - 1]
        }
        (currContex as Activity).findViewById<StandartRegularTextView>(R.id.challenge_confirm_messege)?.setText(
            getString(R.string.challenge_confirmation_msg).replace("__USER_NAME__", fullName))
        (currContex as Activity).findViewById<StandartRegularTextView>(R.id.challenge_confirm_description)?.setText(
            historyArr[position].quiz?.getTitleText(
                currContex) + "\n" + diagnosis?.text + "\n" + getString(
                R.string.level_low
            ) + " " + historyArr[position].result?.level)
        (currContex as Activity).findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable)?.visibility = View.VISIBLE
        (currContex as Activity).findViewById<View>(R.id.layout_challenege_confirmation_popup)?.visibility = View.VISIBLE
    }
    fun setOnListItemClick() {
        currListView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                adapterView: AdapterView<*>?,
                view: View?,
                index: Int,
                p3: Long
            ) {
                if (!isPopupActive) {
                    // In opponent mode, only rows whose played value is 0 can be tapped to
                    // challenge; all other rows are ignored.
                    if (param1 != null && param1!!.opponentID.length > 0) {
                        if (historyArr[index].played == 0) {
                            selectedCompetitionId = historyArr[index].id
                            showDialog(index)
                        }
                    } else {
                        // Outside opponent mode, the row's data is put into the AppManager globals
                        // that the results screen reads. Challenge rows without a channel also
                        // carry the opponent's result and user, and rows with a channel carry its
                        // id, type and title.
                        AppManager.quizResult = historyArr[index].result!!
                        AppManager.quiz = historyArr[index].quiz!!
                        if (historyArr[index].type == "challenge" && historyArr[index].channelId.length == 0) {
                            AppManager.opponentQuizResult = historyArr[index].challengeResult?.opponentResult!!
                            AppManager.opponentQuizUser = historyArr[index].challengeResult?.opponentData!!
                        }
                        if (historyArr[index].channelId.length != 0) {
                            AppManager.currSelectedChannelId = historyArr[index].channelId
                            AppManager.currSelectedChannelType = historyArr[index].channelType
                            AppManager.currSelectedChannelTitle = historyArr[index].source
                        }
                        val intent = Intent(currContex, CompareQuizResultsActivity::class.java)
                        // The competition id is stored as the current quiz in prefs and also
                        // passed as an extra.
                        AppManager.prefs.setCurrentQuiz(historyArr[index].id)
                        intent.putExtra("competition", historyArr[index].id)
                        startActivity(intent)
                    }
                }
            }
        })
    }

    /**
     * Loading params are passed only while the list is empty, so the request for the first page
     * gets the loading text and later pages do not.
     */
    fun loadHistoryList(params : JSONObject) {
        val loadingParams = JSONObject()
        if (historyArr.size == 0) {
            loadingParams.put("loadingText", "")
        }
        if (isFavoritesSelected) {
            params.put("favourites", "1")
        }
        AppManager.apiController.post("get_user_competitions", currContex, R.id.navigation_bar_activity, params, loadingParams) { response ->
            if (response!!.has("competitions")) {
                val competitionsArr = response.getJSONArray("competitions")
                if (competitionsArr.length() != 0) {
                    this.view?.findViewById<StandartRegularTextView>(R.id.fragment_profile_history_empty_msg)?.visibility = GONE
                    // The offset grows by the number of competitions received, including ones
                    // dropped for having no result. For example, a first page of 20 items with 3
                    // results missing gives from = 20 and 17 rows.
                    from += competitionsArr.length()
                    // A page shorter than count ends paging: with a count of 20, receiving 12 sets
                    // lastCall.
                    if (count > competitionsArr.length()) {
                        lastCall = true
                    }
                    // The first page creates the list view, the adapter and the row click
                    // listener. Later pages append to historyArr and pass only the new rows to the
                    // adapter.
                    if (historyArr.size == 0) {
                        for (i in 0..competitionsArr.length() - 1) {
                            val item = ProfileHistoryItem(competitionsArr.getJSONObject(i), currContex)
                            if (item.result != null) {
                                historyArr.add(item)
                            }
                        }
                        currListView = this.view?.findViewById<ListView>(R.id.fragment_profile_history_list)
                        currListView?.visibility = VISIBLE
                        adapeter = ProfileHistoryListAdapter((currContex as Activity), this, historyArr)
                        currListView?.adapter = adapeter
                        this.setOnListItemClick()
                    } else {
                        val addedItems = ArrayList<ProfileHistoryItem>()
                        for (i in 0..competitionsArr.length() - 1) {
                            val item = ProfileHistoryItem(competitionsArr.getJSONObject(i), currContex)
                            if (item.result != null) {
                                historyArr.add(item)
                                addedItems.add(item)
                            }
                        }
                        adapeter?.addElements(addedItems)
                    }
                } else {
                    // An empty answer for the first page shows the empty-list message; either way,
                    // an empty page stops further paging.
                    if (historyArr.size == 0) {
                        adapeter = ProfileHistoryListAdapter((currContex as Activity), this, historyArr)
                        currListView?.adapter = adapeter
                        this.view?.findViewById<StandartRegularTextView>(R.id.fragment_profile_history_empty_msg)?.visibility = VISIBLE
                    }
                    lastCall = true
                }

            }
            // Stats are read from any response that contains them, so every page request also
            // refreshes the header.
            if (response.has("stats")) {
                val stats = response.getJSONObject("stats")
                showStatInfo(stats)
            }
        }
    }
}
