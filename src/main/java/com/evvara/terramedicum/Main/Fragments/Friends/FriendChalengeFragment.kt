/*
 * Shows the challenge history between the user and one opponent, whose data arrives as a
 * parcelable argument, and loads that history from the server in pages. newInstance stores the
 * argument, onAttach reads it and keeps the context, and onViewCreated fills the header from it
 * and requests the first page. Later pages come through loadMoreFriendsChallenges. Each reply adds
 * items to friendChallengeList and may replace the header scores and opponent details. Tapping a
 * row copies that challenge's results into AppManager and opens the comparison screen.
 */
package com.evvara.terramedicum.Main.Fragments.Friends

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Friends.Adapters.FriendChallengeListAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.AccountAddInfoItem
import com.evvara.terramedicum.Models.FriendChallengeItem
import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONObject

class FriendChalengeFragment : Fragment(), View.OnClickListener {

    /**
     * Read from the arguments in onAttach; it supplies the opponent id for every request and the
     * first header values.
     */
    private var currInitInfo: friendchallengedata? = null
    /**
     * Host context kept from onAttach; later code casts it to NavigationBarActivity and Activity,
     * so the fragment depends on that host type.
     */
    private lateinit var currContex: Context

    /**
     * Only the back arrow and the start-new button have branches; any other click does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_arrow_friend_challenge -> {
                closeFragment()
            }
            R.id.curr_friend_challenge_start_new_btn -> {
                // Passes the opponent's id and name to the host; if either is null, the !! throws.
                val currNN = (currContex as NavigationBarActivity)
                currNN.openHistoryChallengeHistory(currInitInfo?.opponentID!!,currInitInfo?.fullName!!)
            }
        }
    }

    /**
     * Hides the keyboard for this fragment's window, then removes the fragment in its own
     * transaction; view must be non-null and context a FragmentActivity.
     */
    fun closeFragment() {
        val imm: InputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.hideSoftInputFromWindow(view!!.windowToken, 0);

        val fragmentManager = (context as FragmentActivity).supportFragmentManager

        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.remove(this)
        fragmentTransaction.commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_friend_chalenge, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast is to a non-null type, so a missing argument throws here; this must run before
        // onViewCreated reads currInitInfo.
        currInitInfo = arguments?.get(ARG_PARAM) as friendchallengedata
        currContex = context
    }

    /**
     * Paging state: from is the offset of the next page, count is the page size, firstCall guards
     * the first load, and lastCall is set once a short page arrives.
     */
    private var from = 0
    private var count = 20
    private var firstCall = true
    private  var lastCall = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before any reply arrives, because the callback sets this list's
        // adapter.
        friendChallengeListView = view.findViewById(R.id.curr_friend_challenge_history_list)

        view.findViewById<MuliRegularTextView>(R.id.curr_friend_challenge_oponent_title).text = currInitInfo?.fullName
        view.findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_your_score).text = currInitInfo?.selfPoints
        view.findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_oponent_score).text = currInitInfo?.opponentsPoints
        // Own picture comes from the stored user id; the opponent's picture is set only when a
        // reply carries "result".
        view.findViewById<ProfileImageView>(R.id.curr_friend_challenge_your_image).setImg(AppManager.prefs.userId!!)

        view.findViewById<ImageView>(R.id.back_arrow_friend_challenge).setOnClickListener(this)
        view.findViewById<Button>(R.id.curr_friend_challenge_start_new_btn).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.disable_challenge_search).setOnClickListener(this)

        startShowing()
    }

    /**
     * firstCall is never reset, so the first page is requested at most once per fragment instance,
     * even if its view is created again.
     */
    fun startShowing() {
        if (firstCall) {
            firstCall = false
            val info = JSONObject()
            info.put("from", from)
            info.put("opponent_id", currInitInfo?.opponentID)
            info.put("count", count)
            loadFriedChallengesList(info)
        }
    }

    /**
     * Sends the same request as startShowing, using the offset the earlier replies moved forward;
     * does nothing once lastCall is set.
     */
    fun loadMoreFriendsChallenges() {
        if (!lastCall) {
            val info = JSONObject()
            info.put("from", from)
            info.put("opponent_id", currInitInfo?.opponentID)
            info.put("count", count)
            loadFriedChallengesList(info)
        }
    }

    lateinit var friendChallengeListAdapter: FriendChallengeListAdapter
    var friendChallengeList = ArrayList<FriendChallengeItem>()
    lateinit var opponentUser: AccountAddInfoItem
    lateinit var friendChallengeListView: ListView
    /**
     * Posts get_contact_history and handles the reply in the callback, which assumes data is
     * non-null.
     */
    fun loadFriedChallengesList(info : JSONObject) {
        AppManager.apiController.post(
            "get_contact_history", currContex , R.id.navigation_bar_activity, info) { data ->

                if (data!!.has("history")) {
                    val historyList = data.getJSONArray("history")
                    if (historyList.length() > 0) {
                        // The offset grows by the raw batch size, counting skipped items. Example:
                        // 20 items with 3 empty statuses make from 20, while the list gains 17.
                        from += historyList.length()
                        // A batch smaller than count marks the end. With count 20, a batch of 7
                        // sets lastCall, so no more pages load.
                        if (historyList.length() < count) {
                            lastCall = true
                        }

                        // The adapter is built only while the list is empty. If every item in the
                        // first batch is skipped, the next batch takes this branch again.
                        if (friendChallengeList.size == 0) {
                            for (i in 0 until historyList.length()) {
                                var currElment = FriendChallengeItem(historyList.getJSONObject(i),currContex)
                                // Items whose status is empty are skipped, here and in later
                                // batches.
                                if (currElment.status.length > 0) {
                                    friendChallengeList.add(currElment)
                                }
                            }
                            friendChallengeListAdapter = FriendChallengeListAdapter(currContex as Activity,this,friendChallengeList)
                            friendChallengeListView.setAdapter(friendChallengeListAdapter);
                            // The click listener is attached once, together with the adapter.
                            setOnListItemClick()
                        } else {

                            for (i in 0 until historyList.length()) {
                                var currElment = FriendChallengeItem(historyList.getJSONObject(i),currContex)
                                if (currElment.status.length > 0) {
                                    friendChallengeList.add(currElment);
                                }
                            }

                            // Later batches give the existing adapter the whole accumulated list,
                            // not just the new items.
                            friendChallengeListAdapter.setElements(friendChallengeList)
                        }
                    }
                }

                // A "result" object replaces the header. Scores change only if their keys are
                // present, while the name and picture always come from the new opponentUser, which
                // list clicks also read.
                if (data.has("result")) {
                    val oponentData = data.getJSONObject("result")
                    opponentUser = AccountAddInfoItem(oponentData, currContex)

                    if (oponentData.has("selfPoints")) {
                        // view?. skips these updates if the reply arrives after the view is gone.
                        view?.findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_your_score)?.text = oponentData.getString("selfPoints")
                    } 
                    if (oponentData.has("opponentPoints")){
                        view?.findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_oponent_score)?.text = oponentData.getString("opponentPoints")
                    }
                    view?.findViewById<MuliRegularTextView>(R.id.curr_friend_challenge_oponent_title)?.text = opponentUser.name


                    view?.findViewById<ProfileImageView>(R.id.curr_friend_challenge_oponent_image)?.setImg(opponentUser.id,opponentUser)
                } else {
                    // Without "result", both scores are reset to "0", replacing any values shown
                    // before.
                    view?.findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_your_score)?.text = "0"
                    view?.findViewById<StandartRegularTextView>(R.id.curr_friend_challenge_oponent_score)?.text = "0"
                }

            }
    }

    /**
     * A click stores the chosen challenge's result, quiz, opponent result and opponentUser in
     * AppManager before starting CompareQuizResultsActivity.
     */
    fun setOnListItemClick() {
        friendChallengeListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
                try {
                    // result and quiz must be non-null. A failed !!, or an opponentUser not yet
                    // set, throws before startActivity, and the catch drops it, so nothing opens.
                    AppManager.quizResult = friendChallengeList[i].result!!
                    AppManager.quiz = friendChallengeList[i].quiz!!

                    // An item without an opponentResult gets an empty one, so no earlier item's
                    // result is shown.
                    AppManager.opponentQuizResult = friendChallengeList[i].opponentResult ?: QuizResult()
                    AppManager.opponentQuizUser = opponentUser

                    var intent = Intent(currContex, CompareQuizResultsActivity::class.java)

                    // The challenge id goes both to prefs.currentQuiz and to the "competition"
                    // extra.
                    AppManager.prefs.currentQuiz = friendChallengeList[i].id
                    intent.putExtra("competition", friendChallengeList[i].id)
                    startActivity(intent)

                } catch (e: Exception) {

                }
            }
        }
    }

    companion object {

        /**
         * Bundle key shared by newInstance and onAttach.
         */
        private val ARG_PARAM = "currFriendChallengeInfo"

        /**
         * Stores the data under ARG_PARAM. A fragment built with the plain constructor has no
         * arguments, so onAttach would throw.
         */
        fun newInstance(myObject: friendchallengedata):FriendChalengeFragment {
            val fragment = FriendChalengeFragment()
            val args = Bundle()
            args.putParcelable(ARG_PARAM, myObject)
            fragment.setArguments(args)
            return fragment
        }
    }
}
