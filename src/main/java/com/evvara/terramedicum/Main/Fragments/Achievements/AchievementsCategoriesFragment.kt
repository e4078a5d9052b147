/*
 * Shows the achievements for the current quiz specialization in a server-loaded list and lets the
 * user pick one as the profile's main achievement. onAttach stores the context. onViewCreated
 * wires the click handlers, sets the title and calls loadData. Its server callback fills
 * achievmentsList, attaches the adapter and installs the item click handler that posts the choice.
 * openInactiveInfoPopUp shows an overlay popup with a second list, onClick hides it, and the back
 * arrow leads to closeFragment.
 */
package com.evvara.terramedicum.Main.Fragments.Achievements

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.Achievements.Adapters.AchievementsInactiveListAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.AchievementsItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.NonScrollListView

import org.json.JSONArray
import org.json.JSONObject

class AchievementsCategoriesFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onViewCreated, so calling openInactiveInfoPopUp before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currView : View
    /**
     * loadData only appends to this list and never clears it, so each call adds the server's
     * entries after any existing ones.
     */
    var achievmentsList : ArrayList<AchievementsItem> = ArrayList()
    /**
     * Assigned in onAttach, so every use assumes the fragment is attached; later code casts it to
     * Activity or NavigationBarActivity.
     */
    lateinit var currContex: Context

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_achievements_categories, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.achievements_categories_back_arrow).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.achievements_inactive_close_img).setOnClickListener(this)

        currView = view

        (context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.curr_inactive_achievements_info_disable).setOnClickListener(this)

        // The title is HTML: the localized prefix followed by the translated specialization inside
        // a blue font tag. Each !! throws NullPointerException if the specialization or its
        // translation is null.
        view.findViewById<MuliRegularTextView>(R.id.achievements_categories_title).text = HtmlCompat.fromHtml(currContex.getString(R.string.achievements_for)+" <font color='#007BFF'>"+AppManager.instance?.translateLocalLocale(AppManager.prefs.currentQuizSpecialization!!)!!+"</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        loadData()
    }

    fun loadData(){

        var params = JSONObject()
        params.put("specialization",AppManager.prefs.currentQuizSpecialization);
        // The callback runs only once the reply arrives. response!! throws on a null reply, and a
        // reply without "achievements" leaves the list and the ListView untouched.
        AppManager.apiController.post("get_achievements_list", currContex, R.id.navigation_bar_activity, params) { response ->

            if (response!!.has("achievements")) {

                var jsonArr : JSONArray = response.getJSONArray("achievements")

                // The range is inclusive; for an empty array it is 0..-1, so no items are added
                // but an empty adapter is still set.
                for (p in 0..jsonArr.length()-1){

                    var achievmentsItem = AchievementsItem(jsonArr[p] as JSONObject)
                    achievmentsList.add(achievmentsItem)
                }

                val currAdp = AchievementsInactiveListAdapter(currContex as Activity,achievmentsList)
                // The safe call skips the update if the fragment's view was destroyed before the
                // reply came back.
                view?.findViewById<ListView>(R.id.curr_achievements_categories_list_info)?.adapter = currAdp

                // Selecting an achievement makes it the profile's main achievement
                view?.findViewById<ListView>(R.id.curr_achievements_categories_list_info)?.onItemClickListener = object : AdapterView.OnItemClickListener {
                    // position indexes achievmentsList directly, the same list the adapter shows,
                    // so rows and items line up.
                    override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {

                        var params = JSONObject()
                        params.put("code",achievmentsList[position].code)
                        params.put("img_code",achievmentsList[position].imgCode)

                        // Prefs are written only after the server replies, and the reply's content
                        // is not inspected.
                        AppManager.apiController.post("set_main_achievement", currContex, R.id.navigation_bar_activity, params) { response ->

                                AppManager.prefs.setProfileMainAchievementCode(achievmentsList[position].code);
                                AppManager.prefs.setProfileMainAchievementImgCode(
                                    achievmentsList[position].imgCode
                                );

                                // The list contents are unchanged; this only re-binds the rows
                                // after the prefs update.
                                currAdp.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the popup list with arr and reveals the overlay and popup; an empty arr leaves both
     * hidden.
     */
    fun openInactiveInfoPopUp(arr : ArrayList<AchievementsItem>){

        if (arr.size > 0){

            val currAdp = AchievementsInactiveListAdapter(currContex as Activity,arr)
            currView.findViewById<NonScrollListView>(R.id.achievements_inactive_by_list).adapter = currAdp

            currView.findViewById<RelativeLayout>(R.id.curr_inactive_achievements_info_disable).visibility = View.VISIBLE
            currView.findViewById<View>(R.id.curr_inactive_achievements_info_popup).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        // A null view gives a null resId, which matches no branch.
        val resId = v?.let { v.id }
        when (resId) {

            R.id.achievements_categories_back_arrow -> {
                closeFragment()
            }

            R.id.achievements_inactive_close_img -> {

                (context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.curr_inactive_achievements_info_disable).visibility = View.GONE
                (context as Activity).window.decorView.findViewById<View>(R.id.curr_inactive_achievements_info_popup).visibility = View.GONE
            }

            // Tapping the dim overlay closes the popup exactly like the close icon.
            R.id.curr_inactive_achievements_info_disable -> {

                (context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.curr_inactive_achievements_info_disable).visibility = View.GONE
                (context as Activity).window.decorView.findViewById<View>(R.id.curr_inactive_achievements_info_popup).visibility = View.GONE
            }
        }
    }

    fun closeFragment(){

        // With no back stack entries, the hosting activity is reloaded instead; the cast throws if
        // the host is not a NavigationBarActivity.
        if ((context as FragmentActivity).supportFragmentManager.backStackEntryCount==0) {

            (currContex as NavigationBarActivity).reload()
        } else {

            // The keyboard is hidden using this fragment's window token, so view!! requires the
            // view to still exist.
            var imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)

            (context as FragmentActivity).getSupportFragmentManager().beginTransaction().remove(this).commit()
            // commit() only schedules the removal, so setFrmPaused runs before the fragment is
            // actually gone.
            AppManager.instance?.setFrmPaused()
        }
    }
}
