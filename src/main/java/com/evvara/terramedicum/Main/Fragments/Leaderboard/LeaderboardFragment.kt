/*
 * Shows the signed-in user's leaderboard screen: avatar, name, percentile and level up top, with a
 * three-page ViewPager of world, country and university rankings tied to a TabLayout. onAttach
 * reads the argument and context, onViewCreated wires buttons and the speciality labels and then
 * calls initData, which builds the pager and tab headers and, once page 0's fragment exists, calls
 * showListTab(0). showListTab restyles the headers and either reuses a cached list or calls
 * loadData. loadData's "get_leaderboard" response writes profile values into AppManager.prefs,
 * caches the list for its tab and hands it to that page's LeaderboardViewFragment. A speciality
 * picked from the popup in the host window clears all three caches and reloads the tab on screen.
 */
package com.evvara.terramedicum.Main.Fragments.Leaderboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Achievements.Components.AchievementImageView
import com.evvara.terramedicum.Main.Fragments.Leaderboard.Fragments.LeaderboardViewFragment
import com.evvara.terramedicum.Main.Fragments.LevelUpInfo.LevelUpInfoActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters.LeaderboardPagerAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.Models.LeaderboardItem
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import example.javatpoint.com.kotlincustomlistview.SpecialitiesListAdapter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Listens for clicks on its own views and on views in the host activity's window, and is passed as
 * the SpecialitiesListChange callback to SpecialitiesListAdapter.
 */
class LeaderboardFragment : Fragment(), View.OnClickListener,
    SpecialitiesListAdapter.SpecialitiesListChange {
    /**
     * Assigned in initData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mPager: ViewPager
    /**
     * Null until initData runs; showListTab dereferences it with !!, so it must not run before
     * initData.
     */
    private var adapter: LeaderboardPagerAdapter? = null
    private var currInitInfo: leaderboardInfo? = null

    /**
     * One list/rank pair per tab. A null list means that tab has no data for the current
     * speciality yet. The rank is the profilePercentile string stored when that list arrived, and
     * it is shown with "%" when the cached list is reused, e.g. "15" shows as "15%".
     */
    private var worldItemsList:  ArrayList<LeaderboardItem>? = null
    private var worldRank: String? = null
    private var countryItemsList: ArrayList<LeaderboardItem>? = null
    private var countryRank: String? = null
    private var universityItemsList: ArrayList<LeaderboardItem>? = null
    private var universityRank: String? = null

    /**
     * Set in onAttach, so it is ready before onViewCreated; used for inflating, strings, drawables
     * and the API call.
     */
    private lateinit var currContex: Context
    /**
     * Both counts start at 0 and change only when a response carries the matching key, so a
     * response without them keeps earlier values; they are sent to LevelUpInfoActivity as extras.
     */
    private var levelUpTotalCount = 0
    private var levelUpWonCount = 0
    /**
     * Tab on screen, set by loadData and showListTab; a speciality change reloads this tab. It holds
     * 1 until the first tab is shown.
     */
    private var currPosition = 1

    companion object {
        /**
         * Bundle key under which newInstance stores the parcelable and onAttach reads it back.
         */
        private var ARG_PARAM = "currInfo"

        /**
         * The fragment must be created through this method. onAttach casts the argument to a
         * non-null leaderboardInfo, and a missing argument makes that cast throw.
         */
        fun newInstance(myObject: leaderboardInfo): LeaderboardFragment {
            val fragment = LeaderboardFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_PARAM, myObject)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_leaderboard, container, false)
    }

    /**
     * Runs before onCreateView and onViewCreated, so currInitInfo and currContex are set by the
     * time any view code uses them.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        currInitInfo = arguments?.get(ARG_PARAM) as leaderboardInfo
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The avatar loads by the stored user id, and the name comes from the stored profile.
        val leaderbordPersonAvatar = view.findViewById(R.id.leaderbord_person_avatar) as ProfileImageView
        leaderbordPersonAvatar.setImg(AppManager.prefs.userId)

        val leaderbordPersonName = view.findViewById(R.id.leaderbord_person_name) as StandartRegularTextView
        leaderbordPersonName.text = AppManager.prefs.profileFullName

        val btnNewQuiz = view.findViewById(R.id.curr_suspected_diagnosis_submit_suggestions) as ConstraintLayout
        btnNewQuiz.setOnClickListener(this)

        val btnCntSelectSpecialities = view.findViewById(R.id.curr_new_quiz_btn_cnt_img_cnt) as LinearLayout
        btnCntSelectSpecialities.setOnClickListener(this)

        // The comparison with true treats a null flag like false, so an unset preference takes the
        // locked branch.
        if(AppManager.prefs.specialitiesOpen == true) {
            val spImage = AppCompatResources.getDrawable(currContex, R.drawable.arrow_down)!!
            val wrappedSpImage = DrawableCompat.wrap(spImage)
            DrawableCompat.setTint(
                wrappedSpImage,
                ResourcesCompat.getColor(resources, R.color.colorBackground, null)
            )
            (view.findViewById(R.id.curr_new_quiz_btn_cnt_img) as ImageView).background = spImage
        }
        else{
            // While specialities are locked, the filter is forced back to "All Specialties", so
            // loadData sends no specialization. A lock icon is shown and the dropdown arrow is
            // hidden.
            AppManager.prefs.currentQuizSpecialization = "All Specialties"
            val imageLock = view.findViewById(R.id.curr_locked_quiz_btn_cnt_img) as ImageView
            imageLock.setImageResource(R.drawable.lock)

            val imageArrow = view.findViewById(R.id.curr_new_quiz_btn_cnt_img) as ImageView
            imageArrow.visibility = View.GONE
        }

        // The cast is to a nullable type, so a layout without this title is skipped instead of
        // failing.
        val title = view.findViewById(R.id.leaderbord_person_root_title) as StandartRegularTextView?
        if (title != null){
            // The !! calls throw if AppManager has no instance, the stored speciality is null, or
            // the translation returns null.
            title.text = AppManager.getInstance()?.translateLocalLocale(AppManager.prefs.currentQuizSpecialization!!)!!
        }

        val description = view.findViewById(R.id.curr_new_quiz_btn_cnt_description) as MuliRegularTextView
        // The same translated label is shown in parentheses, e.g. "(All Specialties)" in the
        // current language.
        description.text = "("+AppManager.getInstance()?.translateLocalLocale(AppManager.prefs.currentQuizSpecialization!!)!!+")"

        // The close button lives in the host activity's decor view, not in this fragment's layout,
        // so the context must be an Activity.
        val window = (getContext() as Activity).window
        val closeBtn = window.decorView.findViewById(R.id.specialities_select_info_close_img) as ImageView
        closeBtn.setOnClickListener(this)

        // Runs last because initData looks views up through requireView(), which returns the view
        // once onCreateView has returned it.
        initData()
    }

    /**
     * Picking a speciality closes the overlay and popup in the host window, stores the label,
     * refreshes both labels and reloads the tab on screen. Cached lists of the other tabs are
     * dropped, so each is loaded again for the new speciality once opened.
     */
    override fun onSpecialitiesListChange(item: JsonItem) {
        var window = (getContext() as Activity).window
        // Overlay and popup are looked up by id in the activity's decor view; the close button in
        // onClick hides the same pair.
        val navigationDisableLayout = window.decorView.findViewById(R.id.navigation_bar_backroud_disable) as RelativeLayout
        navigationDisableLayout.visibility = View.GONE

        window = (getContext() as Activity).window
        val specialitiesListSelectInfoPopup = window.decorView.findViewById(R.id.specialities_list_select_info_popup)  as View
        specialitiesListSelectInfoPopup.visibility = View.GONE

        // The stored label is what loadData compares with "All Specialties" and sends as the
        // specialization.
        AppManager.prefs.currentQuizSpecialization = item.label
        view?.findViewById<MuliRegularTextView>(R.id.curr_new_quiz_btn_cnt_description)?.text = "("+AppManager.getInstance()?.translateLocalLocale(AppManager.prefs.currentQuizSpecialization!!)!!+")"
        view?.findViewById<StandartRegularTextView>(R.id.leaderbord_person_root_title)?.text = AppManager.getInstance()?.translateLocalLocale(AppManager.prefs.currentQuizSpecialization!!)!!

        AppManager.prefs.currentQuizSpecialization
        // The current tab's cache is cleared too; it is refilled only if the reload's response
        // contains a "leaderboard" array.
        worldItemsList = null
        countryItemsList = null
        universityItemsList = null
        loadData(currPosition)
    }

    /**
     * Sends the level-up counts from the last response (0 before any response) and the stored
     * level.
     */
    fun openLevelUpInfoActivity(){
        val intent = Intent(currContex, LevelUpInfoActivity::class.java)
        intent.putExtra("level_up_won_count", levelUpWonCount)
        intent.putExtra("level_up_total_count", levelUpTotalCount)
        intent.putExtra("level", AppManager.prefs.userLevel)
        startActivity(intent)
    }

    // On click
    override fun onClick(view: View?) {
        // A null view matches no branch, so the click is ignored.
        when (view?.id){
            // The listeners for this id and the next two are attached only inside loadData's
            // response callback, so these branches run only after a leaderboard response has
            // arrived.
            R.id.leaderbord_person_award_image -> {
                (currContex as NavigationBarActivity).openAchievementsCategories()
            }
            R.id.leaderbord_level_up_image -> openLevelUpInfoActivity()
            R.id.leaderbord_person_rank_desc -> openLevelUpInfoActivity()
            // Hides the overlay and popup, the same as picking an item, but leaves the speciality
            // unchanged.
            R.id.specialities_select_info_close_img -> {
                var window2 = (getContext() as Activity).window
                val navigationDisableLayout = window2.decorView.findViewById(R.id.navigation_bar_backroud_disable) as RelativeLayout
                navigationDisableLayout.visibility = View.GONE

                window2 = (getContext() as Activity).window
                val specialitiesListSelectInfoPopup = window2.decorView.findViewById(R.id.specialities_list_select_info_popup)  as View
                specialitiesListSelectInfoPopup.visibility = View.GONE
            }
            // When specialities are unlocked, this shows the overlay and popup and fills the list.
            // Otherwise it opens the purchase screen.
            R.id.curr_new_quiz_btn_cnt_img_cnt -> {
                if(AppManager.prefs.specialitiesOpen == true) {
                    var window2 = (getContext() as Activity).window
                    val navigationDisableLayout =
                        window2.decorView.findViewById(R.id.navigation_bar_backroud_disable) as RelativeLayout
                    navigationDisableLayout.visibility = View.VISIBLE

                    window2 = (getContext() as Activity).window
                    val specialitiesListSelectInfoPopup =
                        window2.decorView.findViewById(R.id.specialities_list_select_info_popup) as View
                    specialitiesListSelectInfoPopup.visibility = View.VISIBLE

                    window2 = (getContext() as Activity).window
                    val arrayAdapter: ListAdapter
                    val specialitiesListSelectInfoInfoByList =
                        window2.decorView.findViewById(R.id.specialities_select_info_info_by_list) as ListView
                    // The list is read again on every tap, so the prepended entry appears once per
                    // fresh list. The !! at the adapter call throws if no list comes back.
                    val lis = AppManager.getInstance()?.getJsonDataFromFile("key_specialties")

                    // The synthetic first entry carries the same label that loadData treats as "no
                    // specialization".
                    val allSpecialitiesItemJson = JSONObject()
                    allSpecialitiesItemJson.put("text", "All Specialties")
                    // Only the "_RU" suffix gets a localized text, stored under "text_RU"; other
                    // languages get only "text".
                    if (AppManager.prefs.selectedLanguages == "_RU") {
                        allSpecialitiesItemJson.put(
                            "text" + AppManager.prefs.selectedLanguages,
                            currContex.getString(R.string.all_specialities)
                        )
                    }

                    val allSpecialitiesItem = JsonItem(allSpecialitiesItemJson, "key_specialties")
                    lis?.add(0, allSpecialitiesItem)

                    // Passing this as the listener routes a tapped item to
                    // onSpecialitiesListChange.
                    arrayAdapter = SpecialitiesListAdapter(getContext() as Activity, this, lis!!)

                    specialitiesListSelectInfoInfoByList.adapter = arrayAdapter
                }
                else{
                    //subscribe specialities
                    (getContext() as NavigationBarActivity).openBuySpecialties()
                }
            }
            // Starts quiz generation with NEW_TASK and CLEAR_TOP flags.
            R.id.curr_suspected_diagnosis_submit_suggestions -> {
                val intent = Intent(currContex, GeneratingPatientActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    // Init data
    fun initData() {
        // A non-empty earned score (set by a won quiz's results) opens the dialog once. For example,
        // "15" replaces "__POINTS__" with "15 " plus the scores_low string, and the body is
        // rendered as HTML.
        if (AppManager.getEarnedScore().length > 0) {
            // The only button just dismisses; nothing else reacts to the dialog.
            val yes: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                }
            }

            val title: String = getString(R.string.congratulations)
            var body: String = getString(R.string.you_have_earned)
            body =
                body.replace("__POINTS__", AppManager.getEarnedScore() + " " + getString(R.string.scores_low))
            val ad: AlertDialog =
                AlertDialog.Builder(currContex).setMessage(HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setTitle(title)
                    .setPositiveButton("Ok", yes).create()

            ad.show()
            AppManager.earnedScore = ""
        }

        // The adapter is built on the activity's supportFragmentManager and given the context
        // before it is attached to the pager.
        adapter = LeaderboardPagerAdapter((getContext() as FragmentActivity).supportFragmentManager)
        adapter?.setCurrContext(currContex)
        mPager = requireView().findViewById(R.id.leaderbord_pager)
        mPager.setAdapter(adapter)

        currInitInfo?.fromActivity
        // Swipes and tab taps both land in onPageSelected, because setupWithViewPager links tab
        // selection to the pager; each one restyles the tabs and shows or loads that page.
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                showListTab(position)
            }
        })


        // setupWithViewPager creates one tab per adapter page; the loop below then replaces each
        // tab's look with a custom view.
        val tabLayout: TabLayout = requireView().findViewById(R.id.leaderbord_info_layout)
        tabLayout.setupWithViewPager(mPager)

        // Indexes 0 to 2 get a title and icon; any further page would get only the grey text
        // color.
        for (i in 0 until adapter!!.getCount()) {
            // Inflated without a parent, so layout params from the root of the tab layout file are
            // not applied.
            val view: View = LayoutInflater.from(currContex)
                .inflate(R.layout.tab_image_title_layout, null)
            view.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(
                Color.parseColor("#A4B2BD")
            )


            when (i) {
                0 -> {
                    view.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        currContex.getString(R.string.world)
                    val tabImg = view.findViewById(R.id.tab_img) as ImageView
                    tabImg.setBackgroundResource(R.drawable.icon_world)
                }
                1 -> {
                    view.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        currContex.getString(R.string.country)
                    val tabImg = view.findViewById(R.id.tab_img) as ImageView
                    tabImg.setBackgroundResource(R.drawable.icon_country)
                }
                2 -> {
                    view.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        currContex.getString(R.string.university)
                    val tabImg = view.findViewById(R.id.tab_img) as ImageView
                    tabImg.setBackgroundResource(R.drawable.icon_university)
                }
            }

            val tab =
                requireView().findViewById<TabLayout>(R.id.leaderbord_info_layout).getTabAt(i)
            tab?.setCustomView(
                view
            )
        }

        // Sets tab 0's text as well as its custom view.
        val tab = requireView().findViewById<TabLayout>(R.id.leaderbord_info_layout).getTabAt(0)
        if (tab != null){
            tab.text = currContex.getString(R.string.world)
        }


        // load data
        mPager.setCurrentItem(0)
        // setCurrentItem(0) on a pager already at page 0 fires no onPageSelected, so the first tab
        // is styled and loaded here, once the pager has created its fragment at index 0,
        // checking every 100 ms while the view exists.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (view == null) return
                if (adapter?.getFragmentAtIndex(0) != null) showListTab(0) else Handler().postDelayed(this, 100)
            }
        }, 100)
    }

    /**
     * Maps the index to the request type: 0 is "world", 1 is "country", 2 is "university", and any
     * other index sends an empty type. currPosition is set first so the callback's check keeps
     * only the latest request's result.
     */
    fun loadData(i: Int) {
        currPosition = i

        var filterType = ""
        if (i == 0) filterType = "world"
        else if (i == 1) filterType = "country"
        else if (i == 2) filterType = "university"

        val fragment = adapter?.getFragmentAtIndex(i)

        val data = JSONObject()
        data.put("type", filterType)
        // Captured now so the callback can tell whether the speciality changed while the request
        // was in flight.
        val requestedSpecialization = AppManager.prefs.currentQuizSpecialization

        // With "All Specialties" the body is only {"type":"world"} (or another type); any other
        // label adds a "specialization" key.
        if(AppManager.prefs.currentQuizSpecialization != "All Specialties") {
            data.put("specialization", AppManager.prefs.currentQuizSpecialization)
        }

        // The callback fills shared prefs and this fragment's views, through requireView().
        AppManager.getApiController().post(
            "get_leaderboard",
            currContex,
            R.id.navigation_bar_activity,
            data,
            JSONObject(),
            { result ->
                // A response for a tab or speciality no longer on screen, or arriving after this
                // fragment's view is gone, is dropped.
                if (view == null || i != currPosition || requestedSpecialization != AppManager.prefs.currentQuizSpecialization) return@post
                // A null result throws here.
                val res = result!!
                // A missing rank, or a rank of "0", is stored as "0".
                if (res.has("rank") && res.getString("rank") != "0") {
                    AppManager.prefs.profileRank = res.getString("rank")
                }
                else {
                    AppManager.prefs.profileRank = "0"
                }

                // The achievement code and image code are each stored only when present; otherwise
                // the earlier values stay and the image code is still used at the end.
                if (res.has("main_achievement")){
                    val auchievement = res.getJSONObject("main_achievement")
                    if (auchievement.has("code")){
                        AppManager.prefs.profileMainAchievementCode = auchievement.getString("code")
                    }
                    if (auchievement.has("img_code")){
                        AppManager.prefs.profileMainAchievementImgCode = auchievement.getString("img_code")
                    }
                }

                // A percentile of "15" shows as "15%"; a missing percentile or "0" shows "N/A" and
                // stores "0".
                if (res.has("percentile") && res.getString("percentile") != "0") {
                    AppManager.prefs.profilePercentile = res.getString("percentile")
                    requireView().findViewById<StandartRegularTextView>(R.id.leaderbord_person_rank_body).text = res.getString("percentile") + "%"
                }
                else {
                    AppManager.prefs.profilePercentile = "0"
                    requireView().findViewById<StandartRegularTextView>(R.id.leaderbord_person_rank_body).text = "N/A"
                }

                // A level above 1 sets firstLevelComplete; nothing here sets it back to false.
                if (res.has("level")) {
                    AppManager.prefs.userLevel = res.getInt("level")

                    if (AppManager.prefs.userLevel!! > 1){
                        AppManager.prefs.firstLevelComplete = true
                    }
                }

                if (res.has("level_up_total_count")) {
                    levelUpTotalCount = res.getInt("level_up_total_count")
                }
                if (res.has("level_up_won_count")) {
                    levelUpWonCount = res.getInt("level_up_won_count")
                }

                // The !! throws if no level has ever been stored. The description is wrapped in a
                // blue font tag and rendered as HTML after the "current rank" label and separator.
                AppManager.prefs.userLevelDescription = AppManager.getInstance()?.getLevelDescription(AppManager.prefs.userLevel!!,currContex)
                val levelDescRank = "<font color='#007BFF'>" + AppManager.prefs.userLevelDescription + "</font>"
                requireView().findViewById<StandartRegularTextView>(R.id.leaderbord_person_rank_desc).text = HtmlCompat.fromHtml(getString(R.string.current_rank) + getString(R.string.separator) + " " + levelDescRank, HtmlCompat.FROM_HTML_MODE_LEGACY)

                // The level-up icon is tinted with the active-tab color on each response.
                val levelUpImage = AppCompatResources.getDrawable(currContex, R.drawable.level_up_info)!!
                val wrappedLvlImage = DrawableCompat.wrap(levelUpImage)
                DrawableCompat.setTint(
                    wrappedLvlImage,
                    ResourcesCompat.getColor(resources, R.color.activeTab, null)
                )
                requireView().findViewById<ImageView>(R.id.leaderbord_level_up_image).background  = levelUpImage

                // Click listeners are attached here, so the rank text, level-up icon and award
                // image respond only after the first response.
                requireView().findViewById<ImageView>(R.id.leaderbord_level_up_image).setOnClickListener(this)
                requireView().findViewById<StandartRegularTextView>(R.id.leaderbord_person_rank_desc).setOnClickListener(this)

                requireView().findViewById<AchievementImageView>(R.id.leaderbord_person_award_image).setOnClickListener(this)

                // Without a "leaderboard" array nothing is cached and the page is not refreshed,
                // but the profile values above are still updated.
                if (res.has("leaderboard")) {
                    val list: JSONArray = res.getJSONArray("leaderboard")

                    val itemsList: ArrayList<LeaderboardItem> = ArrayList<LeaderboardItem>()

                    for (j in 0 until list.length()) {
                        // Each element must be a JSONObject, or the cast throws
                        // ClassCastException.
                        val lic: JSONObject = list.get(j) as JSONObject
                        val item = LeaderboardItem(lic, currContex)
                        itemsList.add(item)
                    }
                    // The rank cached with the list is the percentile just stored, so "0" is
                    // cached when the response had none.
                    if (i == 0) {
                        worldItemsList = itemsList
                        worldRank = AppManager.prefs.profilePercentile
                    } else if (i == 1) {
                        countryItemsList = itemsList
                        countryRank = AppManager.prefs.profilePercentile
                    } else if (i == 2) {
                        universityItemsList = itemsList
                        universityRank = AppManager.prefs.profilePercentile
                    }

                    // The page fragment for this index must already exist; a null result makes
                    // this cast throw.
                    val currFragment = adapter?.getFragmentAtIndex(i) as LeaderboardViewFragment
                    currFragment.startShowing(itemsList, requireActivity() as Activity, this, i)
                }

                // The award image is refreshed from the stored image code on every response,
                // including ones without a leaderboard.
                requireView().findViewById<AchievementImageView>(R.id.leaderbord_person_award_image).setImg(AppManager.prefs.profileMainAchievementImgCode)
            }
        )
    }

    /**
     * Makes position the current tab and restyles all headers: the selected one gets the active
     * tint and #007BFF text, the others the inactive tint and #A4B2BD. It then shows the cached
     * list for that tab or requests it.
     */
    fun showListTab(position: Int){
        currPosition = position
        for (i in 0 until adapter!!.getCount()) {

            // Reuses the custom views set in initData; getTabAt(i)!! and view!! throw if the tabs
            // are not set up yet.
            val view = requireView()
                .findViewById<TabLayout>(R.id.leaderbord_info_layout)
                .getTabAt(i)!!
                .getCustomView()

            when (i) {
                0 -> {
                    view!!.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        currContex.getString(R.string.world)
                    // A fresh drawable is fetched on each call and tinted through its wrapper
                    // before it is set as the background.
                    val tabImg = AppCompatResources.getDrawable(currContex, R.drawable.icon_world)!!
                    val wrappedTabImg = DrawableCompat.wrap(tabImg)

                    if (i == position) {
                        DrawableCompat.setTint(
                            wrappedTabImg,
                            ResourcesCompat.getColor(resources, R.color.activeTab, null)
                        )
                        view.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(
                            Color.parseColor("#007BFF")
                        )

                    } else {
                        DrawableCompat.setTint(
                            wrappedTabImg,
                            ResourcesCompat.getColor(resources, R.color.inactiveTab, null)
                        )
                        view.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(
                            Color.parseColor("#A4B2BD")
                        )

                    }
                    view.findViewById<ImageView>(R.id.tab_img).background = tabImg
                }
                1 -> {
                    view!!.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        currContex.getString(R.string.country)
                    val tabImg = AppCompatResources.getDrawable(currContex, R.drawable.icon_country)!!
                    val wrappedTabImg = DrawableCompat.wrap(tabImg)

                    if (i == position) {
                        DrawableCompat.setTint(
                            wrappedTabImg,
                            ResourcesCompat.getColor(resources, R.color.activeTab, null)
                        )
                        view.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(
                            Color.parseColor("#007BFF")
                        )

                    } else {
                        DrawableCompat.setTint(
                            wrappedTabImg,
                            ResourcesCompat.getColor(resources, R.color.inactiveTab, null)
                        )
                        view!!.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(
                            Color.parseColor("#A4B2BD")
                        )
                    }
                    view.findViewById<ImageView>(R.id.tab_img).background = tabImg
                }
                2 -> {
                    view!!.findViewById<MuliRegularTextView>(R.id.tab_text).text =
                        currContex.getString(R.string.university)
                    val tabImg = AppCompatResources.getDrawable(currContex, R.drawable.icon_university)!!
                    val wrappedTabImg = DrawableCompat.wrap(tabImg)

                    if (i == position) {
                        DrawableCompat.setTint(
                            wrappedTabImg,
                            ResourcesCompat.getColor(resources, R.color.activeTab, null)
                        )
                        view.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(
                            Color.parseColor("#007BFF")
                        )

                    } else {
                        DrawableCompat.setTint(
                            wrappedTabImg,
                            ResourcesCompat.getColor(resources, R.color.inactiveTab, null)
                        )
                        view.findViewById<MuliRegularTextView>(R.id.tab_text)?.setTextColor(
                            Color.parseColor("#A4B2BD")
                        )

                    }
                    view.findViewById<ImageView>(R.id.tab_img).background = tabImg
                }
            }

            // The same custom view is set back on its tab after restyling.
            val tab =
                requireView().findViewById<TabLayout>(R.id.leaderbord_info_layout).getTabAt(i)
            tab?.setCustomView(
                view
            )
        }

        // If the page fragment does not exist yet, nothing is shown and nothing is loaded. Only
        // tab 0 has the retry in initData.
        if (adapter?.getFragmentAtIndex(position) != null){
            if (position == 0){
                // With a cached list, the page is refilled and the header shows the cached rank,
                // e.g. "15%"; without one, loadData fetches it.
                if (worldItemsList != null) {
                    val currFragment =
                        adapter?.getFragmentAtIndex(position) as LeaderboardViewFragment
                    currFragment.startShowing(
                        worldItemsList!!,
                        requireActivity() as Activity,
                        this,
                        position
                    )
                    requireView().findViewById<StandartRegularTextView>(R.id.leaderbord_person_rank_body).text = worldRank + "%"
                }
                else{
                    loadData(position)
                }
            }
            else if (position == 1){
                if (countryItemsList != null) {
                    val currFragment =
                        adapter?.getFragmentAtIndex(position) as LeaderboardViewFragment
                    currFragment.startShowing(
                        countryItemsList!!,
                        requireActivity() as Activity,
                        this,
                        position
                    )
                    requireView().findViewById<StandartRegularTextView>(R.id.leaderbord_person_rank_body).text = countryRank + "%"
                }
                else{
                    loadData(position)
                }
            }
            else{
                if (universityItemsList != null) {
                    val currFragment =
                        adapter?.getFragmentAtIndex(position) as LeaderboardViewFragment
                    currFragment.startShowing(
                        universityItemsList!!,
                        requireActivity() as Activity,
                        this,
                        position
                    )
                    requireView().findViewById<StandartRegularTextView>(R.id.leaderbord_person_rank_body).text = universityRank + "%"
                }
                else{
                    loadData(position)
                }
            }
        }
    }
}
