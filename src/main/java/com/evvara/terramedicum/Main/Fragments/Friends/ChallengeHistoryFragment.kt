/*
 * Shows the challenge history screen for one opponent. It reads a parcelled historychallengedata
 * argument, wires click handlers and shows the current quiz specialization, then adds a
 * StatsHistoryView through the activity's fragment manager. An info popup sets isPopupActive, and
 * while that flag is set most click branches do nothing. The flag is also passed to the
 * StatsHistoryView. Picking a speciality from the activity-level list writes
 * AppManager.tmpCurrentQuizSpecialization and refreshes two labels. Closing pops the back stack
 * entry that showHistoryList recorded and then removes this fragment.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.StatsHistory.StatsHistoryView
import com.evvara.terramedicum.Main.Fragments.StatsHistory.historydata
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import example.javatpoint.com.kotlincustomlistview.SpecialitiesListAdapter

import org.json.JSONObject

/**
 * Handles clicks on its own views and on the activity's speciality close icon, and is the listener
 * that SpecialitiesListAdapter calls when a list entry is chosen.
 */
class ChallengeHistoryFragment : Fragment(), View.OnClickListener, SpecialitiesListAdapter.SpecialitiesListChange {
    /**
     * Set in onAttach from the bundle written by newInstance; onViewCreated and showHistoryList
     * read its opponentID and fullName with !!, so the fragment must be created through
     * newInstance.
     */
    private var currInitInfo : historychallengedata? = null
    private lateinit var currContex : Context
    /**
     * Assigned only in showHistoryList, so openChannengePopUp and closeChannengePopUp must not run
     * before onViewCreated has finished.
     */
    private lateinit var restFragment : StatsHistoryView
    private lateinit var currView : View
    /**
     * True while the info popup is shown; every onClick branch except the popup's close and OK
     * buttons returns early while it is set.
     */
    private var isPopupActive = false
    /**
     * Stays -1 until showHistoryList commits; commit then returns the back stack id because that
     * transaction was added to the back stack.
     */
    private var historyBackStackId = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_challenge_history, container, false)
    }

    /**
     * Hides the activity-wide dimmed background and the speciality popup, then stores the chosen
     * label and shows it in both labels. For example, a label "Cardiology" gives the description
     * "(Cardiology)" and the title "Cardiology".
     */
    override fun onSpecialitiesListChange(item: JsonItem) {
        (context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable123).visibility = View.GONE;
        (context as Activity).window.decorView.findViewById<View>(R.id.specialities_list_select_info_popup).visibility = View.GONE;

        AppManager.tmpCurrentQuizSpecialization = item.label
        this.view?.findViewById<MuliRegularTextView>(R.id.curr_new_quiz_btn_cnt_description)?.text = "(" + AppManager.tmpCurrentQuizSpecialization + ")"
        this.view?.findViewById<StandartRegularTextView>(R.id.leaderbord_person_root_title)?.text = AppManager.tmpCurrentQuizSpecialization
    }

    /**
     * Hides the dimmed background and the popup, clears the flag and tells the history view so
     * both views agree on whether the popup is open.
     */
    fun closeChannengePopUp(){
        currView.findViewById<RelativeLayout>(R.id.curr_challenge_add_info_backroud_disable).visibility  = View.GONE;
        currView.findViewById<ConstraintLayout>(R.id.challenge_add_info_popup_root).visibility = View.GONE;
        isPopupActive = false

        restFragment.setPopupActive(isPopupActive)
    }
    /**
     * Mirror of closeChannengePopUp: shows both views, sets the flag and forwards it.
     */
    fun openChannengePopUp(){
        currView.findViewById<RelativeLayout>(R.id.curr_challenge_add_info_backroud_disable).visibility  = View.VISIBLE;
        currView.findViewById<ConstraintLayout>(R.id.challenge_add_info_popup_root).visibility = View.VISIBLE;
        isPopupActive = true

        restFragment.setPopupActive(isPopupActive)
    }
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.back_arrow_challenge_history_list->{
                if(isPopupActive)
                    return

                // Clears both temporary AppManager values before leaving, so a later screen does
                // not inherit this opponent or specialization.
                AppManager.tmpCurrentQuizSpecialization = ""
                AppManager.tmpBlindOpponent = ""

                closeFragment();
            }
            R.id.curr_suspected_diagnosis_submit_suggestions->{
                if(isPopupActive)
                    return

                val newActiviyIntent = Intent(currContex, GeneratingPatientActivity::class.java)

                // NEW_TASK together with CLEAR_TOP starts the patient generation activity;
                // CLEAR_TOP removes activities above an existing instance of it.
                newActiviyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(newActiviyIntent)
            }
            R.id.specialities_select_info_close_img->{
                if(isPopupActive)
                    return

                (context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable123).visibility = View.GONE;
                (context as Activity).window.decorView.findViewById<View>(R.id.specialities_list_select_info_popup).visibility = View.GONE;
            }
            // These two buttons are not gated by isPopupActive, since they are the only way to
            // close the popup.
            R.id.challenge_add_info_popup_close, R.id.challenge_add_info_popup_ok_cnt->{
                closeChannengePopUp()
            }
            R.id.challenge_add_info_title, R.id.challenge_add_info_title_icon->{
                if(isPopupActive)
                    return

                openChannengePopUp()
            }
            R.id.curr_new_quiz_btn_cnt_img_cnt->{
                if(isPopupActive)
                    return

                // Comparing with true sends a null result to the else branch, the same path as a
                // locked state.
                if(AppManager.prefs.getSpecialitiesOpen() == true){
                    (context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable123).visibility = View.VISIBLE
                    (context as Activity).window.decorView.findViewById<View>(R.id.specialities_list_select_info_popup).visibility = View.VISIBLE;

                    var listView = (context as Activity).window.decorView.findViewById<ListView>(R.id.specialities_select_info_info_by_list)

                    var items = AppManager.getInstance()?.getJsonDataFromFile("key_specialties")
                    // Prepend an "all specialities" entry to the list
                    items?.add(0, JsonItem(
                        JSONObject().also { it.put("text", currContex.getString(R.string.all_specialities)); },
                        "key_specialties"));

                    // Passing this as the listener routes a tapped entry back into
                    // onSpecialitiesListChange.
                    var adapter = SpecialitiesListAdapter(context as Activity, this, items!!);

                    listView!!.adapter = adapter;
                } else{
                    (context as NavigationBarActivity).openBuySpecialties()
                }
            }

        }
    }

    /**
     * Hides the soft keyboard, pops back through the history transaction, and then removes this
     * fragment in a separate transaction.
     */
    fun closeFragment() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)

        // Popping inclusive to the recorded id also undoes the transaction that added
        // StatsHistoryView, so it leaves with this screen. The -1 guard skips the pop if
        // showHistoryList never committed.
        if (historyBackStackId >= 0)
            (context as FragmentActivity).supportFragmentManager.popBackStack(historyBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val fragmentTransaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()

        fragmentTransaction.remove(this);

        fragmentTransaction.commit()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reads the argument under the same key that newInstance used.
        currInitInfo = arguments?.get(ARG_PARAM) as historychallengedata;
        currContex = context;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currView = view

        AppManager.tmpCurrentQuizSpecialization = ""
        // The opponent id becomes the blind opponent for a quiz started from this screen and is
        // reset by the back arrow.
        AppManager.tmpBlindOpponent = currInitInfo?.opponentID!!

        AppManager.getInstance()?.colorIconById(currContex, R.drawable.icon_info, R.id.challenge_add_info_title_img);

        view.findViewById<StandartRegularTextView>(R.id.challenge_add_info_title).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.challenge_add_info_title_icon) .setOnClickListener(this)
        view.findViewById<ImageView>(R.id.challenge_add_info_popup_close) .setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.challenge_add_info_popup_ok_cnt) .setOnClickListener(this)
        view.findViewById<ImageView>(R.id.back_arrow_challenge_history_list).setOnClickListener(this)

        view.findViewById<ConstraintLayout>(R.id.curr_suspected_diagnosis_submit_suggestions).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.curr_new_quiz_btn_cnt_img_cnt).setOnClickListener(this)

        // When specialities are unlocked, the arrow is tinted with the background color. When they
        // are locked, the stored specialization is forced to "All Specialties", a lock icon is
        // shown and the arrow is hidden.
        if(AppManager.prefs.getSpecialitiesOpen() == true){
            var drawable = AppCompatResources.getDrawable(currContex, R.drawable.arrow_down);
            DrawableCompat.setTint(DrawableCompat.wrap(drawable!!), ResourcesCompat.getColor(resources, R.color.colorBackground, null));
            view.findViewById<ImageView>(R.id.curr_new_quiz_btn_cnt_img).setBackground(drawable!!);
        }
        else{
            AppManager.prefs.currentQuizSpecialization = "All Specialties";

            view.findViewById<ImageView>(R.id.curr_locked_quiz_btn_cnt_img).setImageResource(R.drawable.lock);
            view.findViewById<ImageView>(R.id.curr_new_quiz_btn_cnt_img).visibility = View.GONE;
        }

        // The labels start from the value stored in prefs; onSpecialitiesListChange later
        // overwrites them with the temporary choice.
        view.findViewById<StandartRegularTextView>(R.id.leaderbord_person_root_title)?.text = AppManager.prefs.currentQuizSpecialization
        view.findViewById<MuliRegularTextView>(R.id.curr_new_quiz_btn_cnt_description).text = "(" + AppManager.prefs.currentQuizSpecialization + ")"
        (context as Activity).window.decorView.findViewById<ImageView>(R.id.specialities_select_info_close_img).setOnClickListener(this);


        // Runs last, so listeners and labels are in place before the history view is added.
        showHistoryList();
    }


    fun showHistoryList(){
        val fragmentTransaction = (currContex as FragmentActivity).supportFragmentManager.beginTransaction();

        // The history view is built from this challenge's opponent id and full name.
        restFragment = StatsHistoryView.newInstance(historydata(currInitInfo?.opponentID!!, currInitInfo?.fullName!!));
        fragmentTransaction.add(R.id.challenge_history_fragment_cnt, restFragment);

        fragmentTransaction.addToBackStack(null);
        // Saved so that closeFragment can pop back to exactly this entry.
        historyBackStackId = fragmentTransaction.commit()
    }

    companion object {
        /**
         * Bundle key shared by newInstance, which writes the parcelable, and onAttach, which reads
         * it back.
         */
        private var ARG_PARAM = "currHistoryChallengeInfo";

        /**
         * Stores the challenge data as a Parcelable argument, so onAttach can read it back by the
         * same key.
         */
        fun newInstance(myObject: historychallengedata): ChallengeHistoryFragment {
            val fragment = ChallengeHistoryFragment()
            val args = Bundle()

            args.putParcelable(ARG_PARAM, myObject)
            fragment.arguments = args

            return fragment
        }
    }
}
