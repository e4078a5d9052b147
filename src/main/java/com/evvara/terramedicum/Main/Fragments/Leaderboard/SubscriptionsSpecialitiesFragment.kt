/*
 * Shows the list of specialities that can be unlocked, an info pop-up about the feature, and a
 * continue action that unlocks it. The pop-up and a background layer behind it belong to the host
 * activity's layout rather than this fragment's view, so they are looked up through the attached
 * context. onViewCreated wires every listener, and onClick routes each id to openPopUp,
 * closePopUp, buy or closeFragment. Both buy and closing with an empty back stack end in
 * NavigationBarActivity.reload.
 */
package com.evvara.terramedicum.Main.Fragments.Leaderboard

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SubscriptionsPackages.Components.SubscriptionSpecialitiesView
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularButton
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class SubscriptionsSpecialitiesFragment: Fragment(), View.OnClickListener  {
    /**
     * Set in onAttach and later cast to Activity or NavigationBarActivity, so buy and
     * closeFragment throw a ClassCastException unless the host is a NavigationBarActivity.
     */
    private lateinit var currContex: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subscriptions_specialities, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    /**
     * The description is parsed as HTML in legacy mode, so markup in the string resource shows as
     * styled text; then the pop-up and the background layer are made visible together.
     */
    fun openPopUp(){
        (currContex as Activity).findViewById<StandartRegularTextView>(R.id.curr_buy_specialites_info_popup_description).text =
            HtmlCompat.fromHtml(
                currContex.getString(R.string.about_specialties_selection_feature_desc),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        (currContex as Activity).findViewById<View>(R.id.layout_buy_specialites_popup).visibility =
            View.VISIBLE
        (currContex as Activity).findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable).visibility =
            View.VISIBLE
    }

    /**
     * Hides the two views that openPopUp shows; the description text stays as set and is rewritten
     * on the next open.
     */
    fun closePopUp(){
        (currContex as Activity).findViewById<View>(R.id.layout_buy_specialites_popup).visibility =
            View.GONE
        (currContex as Activity).findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable).visibility =
            View.GONE
    }

    /**
     * Saves the specialities-open flag in prefs first and only then reloads the host activity.
     */
    fun buy(){
        AppManager.prefs.setSpecialitiesOpen(true)
        (currContex as NavigationBarActivity).reload()
    }
    override fun onClick(v: View?) {
        // The title text and its icon both open the pop-up, and the pop-up's close icon and OK
        // area both close it; any other id is ignored.
        when (v?.id) {
            R.id.back_arrow_subscribes_list -> closeFragment()
            R.id.subscription_packages_title_desc_txt -> openPopUp()
            R.id.subscription_packages_title_desc_icon -> openPopUp()
            R.id.curr_buy_specialites_info_popup_close -> closePopUp()
            R.id.curr_buy_specialites_info_popup_ok_cnt -> closePopUp()
            R.id.subscription_package_main_continue -> buy()
        }
    }

    fun closeFragment() {
        val manager = (context as FragmentActivity).supportFragmentManager
        // With an empty back stack the host reloads; otherwise the keyboard is hidden and this
        // fragment is removed in a new transaction.
        if (manager.backStackEntryCount == 0) {
            (currContex as NavigationBarActivity).reload()
        } else {
            val imm: InputMethodManager =
                getContext()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // view!! throws unless the fragment's view exists, so this branch must run between
            // onViewCreated and onDestroyView.
            imm.hideSoftInputFromWindow(view!!.getWindowToken(), 0)
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()
            // Removed directly rather than by popping the back stack, so backStackEntryCount does
            // not drop here.
            transaction.remove(this)
            transaction.commit()
            // commit only schedules the transaction, so this call can run while the fragment is
            // still attached.
            AppManager.getInstance()?.setFrmPaused()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.findViewById<SubscriptionSpecialitiesView>(R.id.curr_subscriptions_specialities_list_cnt)).setInfo()

        view.findViewById<ImageView>(R.id.back_arrow_subscribes_list).setOnClickListener(this)
        view.findViewById<StandartRegularTextView>(R.id.subscription_packages_title_desc_txt)
            .setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.subscription_packages_title_desc_icon)
            .setOnClickListener(this)
        // Tints the icon image inside the title icon container using the attached context.
        AppManager.getInstance()?.colorIconById(currContex,R.drawable.icon_info,R.id.subscription_packages_title_desc_icon_img)
        // The continue button is in this fragment's view, but the pop-up close and OK controls
        // that follow are found through the host activity because the pop-up is part of its
        // layout.
        view.findViewById<StandartRegularButton>(R.id.subscription_package_main_continue)
            .setOnClickListener(this)
        (currContex as Activity).findViewById<ImageView>(R.id.curr_buy_specialites_info_popup_close)
            .setOnClickListener(this)
        (currContex as Activity).findViewById<LinearLayout>(R.id.curr_buy_specialites_info_popup_ok_cnt)
            .setOnClickListener(this)

    }
}
