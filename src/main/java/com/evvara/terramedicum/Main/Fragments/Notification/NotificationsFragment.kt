/*
 * Shows the user's notifications in a swipeable list loaded from the server, and turns taps into
 * patient views, competition prompts, challenge history or the achievements screen. initData posts
 * "load_notifications" once the view exists, fills notificationList from the reply, and only then
 * builds the adapter and the swipe handler. notificationAction, onPointsRetrive and the swipe
 * callback post status changes back and redraw the list. The two header arrows either open a
 * mark-all-read dialog or close the fragment.
 */
package com.evvara.terramedicum.Main.Fragments.Notification

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Notification.Adapters.NotificationsSwipeListAdapter
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.NotificationItem
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONObject

class NotificationsFragment : Fragment(),View.OnClickListener {
    /**
     * Set in onAttach and used for API posts, dialogs and casts to Activity or
     * NavigationBarActivity, so any use before attachment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currContex: Context
    /**
     * Adapter positions from taps and swipes index straight into this list.
     */
    var notificationList : ArrayList<NotificationItem> = ArrayList<NotificationItem>()
    lateinit var notificationsListView : RecyclerView
    lateinit var notificationsListAdapter : NotificationsSwipeListAdapter
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initData runs here rather than in onCreateView because it finds the RecyclerView through
        // view, which is only non-null after inflation.
        view.findViewById<ImageView>(R.id.back_arrow_notifications_menu_btn).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.back_arrow_notifications_list).setOnClickListener(this)

        initData()
    }


    override fun onAttachFragment (childFragment: Fragment) {
        super.onAttachFragment(childFragment)

    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.back_arrow_notifications_menu_btn -> {
                showMultiChoise()
            }
            R.id.back_arrow_notifications_list -> {
                closeFragment()
            }
        }
    }

    /**
     * The id defaults to empty for bulk actions such as "notifications_all_seen". The reply causes
     * a redraw for every action except "notification_seen", and only once the adapter exists.
     */
    fun notificationAction(action:String, id:String = "") {
        val params = JSONObject()
        params.put("notification",id)
        // The !! throws if the view has already been destroyed when this is called.
        notificationsListView = view?.findViewById<RecyclerView>(R.id.notification_list_view)!!
        AppManager.apiController.post(action, this.currContex, R.id.navigation_bar_activity, params) {
            if (action != "notification_seen" && ::notificationsListAdapter.isInitialized) {
                notificationsListAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * With an empty back stack there is nothing to pop, so the activity's openProfileInfo takes
     * over. Otherwise the keyboard is hidden and this fragment is removed directly, then
     * AppManager.instance is told through setFrmPaused.
     */
    fun closeFragment() {
        val fm = (context as FragmentActivity).getSupportFragmentManager()
        var lCount: Int = fm.backStackEntryCount
        if (lCount == 0) {
            (this.currContex as NavigationBarActivity).openProfileInfo()
        }
        else {

            var inputMethodManager = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // The !! throws if the view has already been destroyed when the close runs.
            inputMethodManager.hideSoftInputFromWindow(view!!.windowToken, 0)
            val fm = (context as FragmentActivity).getSupportFragmentManager()
            val fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
            AppManager.instance?.setFrmPaused()
        }
    }

    fun initData() {
        val params = JSONObject()
        var result = JSONObject()
        notificationsListView = view?.findViewById<RecyclerView>(R.id.notification_list_view)!!
        // The adapter is created only in this reply, so notificationsListAdapter stays
        // uninitialized until the first load returns. Actions before that skip the redraw.
        AppManager.apiController.post("load_notifications", this.currContex, R.id.navigation_bar_activity, result, params) { jObject ->
            if (jObject!!.has("notifications")) {
                var n = jObject.getJSONArray("notifications")
                // The range runs from 0 to length minus 1, so three entries give 0, 1 and 2, and
                // an empty array gives no passes.
                for (i in 0..n.length()-1) {
                    var notification_obj = n.get(i) as JSONObject
                    var notificationItem = NotificationItem(notification_obj,currContex)
                    // Entries are appended, so a second call of initData would add each
                    // notification again.
                    notificationList.add(notificationItem)
                }
            }
            // The empty-state text is only ever made visible here, and the view check guards
            // against a reply that arrives after the view is gone.
            if (notificationList.size == 0) {
                if (view !== null) {
                    var empty_msg = view?.findViewById<StandartRegularTextView>(R.id.notification_list_empty_msg)
                    if (empty_msg !== null) {
                        empty_msg.visibility = View.VISIBLE
                    }
                }
            }
            notificationsListAdapter = NotificationsSwipeListAdapter(currContex as Activity,this@NotificationsFragment, notificationList)
            notificationsListView.adapter = notificationsListAdapter
            notificationsListView.layoutManager = LinearLayoutManager(currContex, LinearLayoutManager.VERTICAL, false)
            // The swipe handler is attached only after the adapter is set, because onSwiped calls
            // notificationsListAdapter.
            enableSwipe()
        }
    }


    /**
     * Marks the entry as seen and redraws before posting, and the reply is ignored, so the local
     * status stays "seen" even if the post fails. It calls the adapter directly, so it needs the
     * first load to have finished.
     */
    fun onPointsRetrive(position: Int) {
        notificationList[position].status = "seen"
        var notfc = notificationList[position]
        val params = JSONObject()
        params.put("notification",notfc.id)
        val result = JSONObject()
        notificationsListAdapter.notifyDataSetChanged()
        AppManager.apiController.post("notification_seen", this.currContex, R.id.navigation_bar_activity, params, result) {
        }
    }

    fun onItemClicked(position: Int) {
        var notification = notificationList[position]
        // Patient notifications always post "notification_seen", then open PatientFullViewActivity
        // with the patient id and an empty from_activity.
        if (notification.type == "patient") {
            notificationAction("notification_seen", notification.id)
            var patientFullViewIntent = Intent(activity, PatientFullViewActivity::class.java)
            patientFullViewIntent.putExtra("patient_id", notification.patient)
            patientFullViewIntent.putExtra("from_activity", "")
            this.startActivity(patientFullViewIntent)
        }
        else if (notification.type == "competition" || notification.type == "professor_competition") {
            // Competition types post "seen" only while the status is still "not_seen", which
            // avoids a repeat request on later taps.
            if (notification.status == "not_seen") {
                notificationAction("notification_seen", notification.id)
            }
            val dialog_click_listener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    // Only the accept button acts. Cancel has a null listener and just closes the
                    // dialog. The opponent, competition and channel data are stored in AppManager
                    // before GeneratingPatientActivity starts.
                    DialogInterface.BUTTON_POSITIVE -> {
                        AppManager.challengeOpponentId = notification.opponentId
                        AppManager.challengeCompetition = notification.competition
                        AppManager.setCurrSelectedChannelId(notification.channelId)
                        AppManager.setCurrSelectedChannelType(notification.channelType)
                        AppManager.setCurrSelectedChannelTitle(notification.channelTitle)
                        AppManager.setTmpBlindOpponent(notification.blindOpponent)
                        val intent = Intent(getActivity(), GeneratingPatientActivity::class.java);
                        startActivity(intent);
                    }
                }
            }

            var title = notification.description
            // An empty description falls back to the notification title for the dialog heading.
            if (title.isEmpty()) {
                title = notification.title
            }
            var message = getString(R.string.are_you_shure_you_whant_to_play_this_game)
            val dialog: AlertDialog = AlertDialog.Builder(this.currContex)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.accept, dialog_click_listener)
                .setNegativeButton(R.string.cancel, null)
                .create()

            dialog.show()

        }
        else if (notification.type == "competition_done") {
            notificationAction("notification_seen", notification.id)
            var intent = Intent(activity, NavigationBarActivity::class.java);
            val competitionParams = JSONObject()

            competitionParams.put("opponentID", notification.opponentId)
            competitionParams.put("opponentName", "")
            competitionParams.put("selfPoints", "20")
            competitionParams.put("opponentsPoints", "25")

            // Opens NavigationBarActivity in "challenge_history" mode, with the JSON parameters
            // passed as a string extra.
            intent.putExtra("mode", "challenge_history");
            intent.putExtra("modeParams", competitionParams.toString());
            startActivity(intent);
        }
        else if (notification.type == "achievement") {
            (this.currContex as NavigationBarActivity).openAchievementsCategories()
        }
        else {
            // Other types take no action on a tap beyond marking an unseen notification as seen.
            if (notification.status == "not_seen") {
                notificationAction("notification_seen", notification.id)
            }
        }
    }


    private fun enableSwipe() {
        val activity = this.currContex as Activity
        // ACTION_STATE_IDLE is 0, so no drag direction is enabled and only a left swipe is
        // handled. onMove returning false keeps items from being reordered.
        val swipeHandler = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition
                var notification = notificationList[position]
                // The server removal is posted before the local removal, and because
                // "remove_notification" is not "notification_seen", its reply redraws the list.
                notificationAction("remove_notification", notification.id)

                notificationsListAdapter.removeItem(position)
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(notificationsListView)
    }

    /**
     * The list holds a single entry, so any selection, whatever the index, marks every local
     * notification as seen and posts "notifications_all_seen" with an empty id. Choosing an item
     * in a single-choice list does not dismiss the dialog, so it stays open until cancelled.
     */
    fun showMultiChoise() {
        val choices = ArrayList<CharSequence>()
        choices.add(this.currContex.getString(R.string.mark_all_as_read))
        var dialog_click_listener = DialogInterface.OnClickListener { dialog, which: Int ->
            notificationList.forEach { it.status = "seen" }
            notificationAction("notifications_all_seen")
        }
        val dialog: AlertDialog = AlertDialog.Builder(this.currContex)
            .setTitle(R.string.set_option_title)
            .setNegativeButton(R.string.cancel, null)
            .setSingleChoiceItems(choices.toTypedArray(), -1, dialog_click_listener)
            .create()
        dialog.show()

    }

}
