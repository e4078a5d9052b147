/*
 * Shows a profile picture for an account id and, when the picture itself is tapped, fills and
 * opens an account info popup in the host Activity's window. setImg uses a bundled drawable for
 * two fixed ids. Otherwise it reads the shared AppManager.imagesCache, or downloads on a
 * background thread, caches the bitmap and posts it to the UI thread, where currImgId drops
 * results for an outdated id. A tap runs clickOnImgActivate, which fills the popup through
 * setAddInfoData and then registers this view as listener of the popup's controls, so onClick
 * serves whichever picture opened the popup last.
 */
package com.evvara.terramedicum.Utils.Components

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.Achievements.Components.AchievementImageView
import com.evvara.terramedicum.Models.AccountAddInfoItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Adapters.ProfileSpecialityAddInfoListAdapter
import com.evvara.terramedicum.Utils.Constants

import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

class ProfileImageView @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null):ConstraintLayout(context,attrs), View.OnClickListener {

    /**
     * inflate with attachToRoot true returns the root, so this holds the view itself. onClick
     * compares clicked ids with its id to tell a tap on the picture from taps on popup views.
     */
    lateinit var currView: View
    /**
     * Filled by setImg when info is passed, or set from outside. setAddInfoData does nothing while
     * it is null, and onClick reads the achievement data from it.
     */
    var accountInfo: AccountAddInfoItem?=null
    /**
     * Overwritten by every setImg call and read only in setAddInfoData.
     */
    var showSubscriptionInfo: Boolean?=true
    /**
     * The id of the latest setImg call; a download that finishes for an older id is not shown.
     */
    private var currImgId: String? = null

    init {
        val inflter=LayoutInflater.from(context)
         currView=inflter.inflate(R.layout.profile_image_view,this,true)
    }

    /**
     * size is in dp, and -1 keeps the current size. Non-null info replaces accountInfo and makes
     * the picture open the popup on tap; null keeps both as they were.
     */
    fun setImg(
        id: String?,
        info: AccountAddInfoItem?=null,
        size: Int=-1,
        showHintByDefault: Boolean = false,
        showSubscription: Boolean = true
    ) {
        showSubscriptionInfo = showSubscription
        if (size != -1){
            // The same converted size is used for height and width, so the picture stays square,
            // and requestLayout applies the new params.
            currView.findViewById<ConstraintLayout>(R.id.profile_image_item_root).layoutParams.height = (AppManager.instance)!!.convertDpToPixel(size,context)!!.toInt()
            currView.findViewById<ConstraintLayout>(R.id.profile_image_item_root).layoutParams.width = (AppManager.instance)!!.convertDpToPixel(size,context)!!.toInt()
            currView.findViewById<ConstraintLayout>(R.id.profile_image_item_root).requestLayout()
        }
        if (info != null) {
            accountInfo = info
            currView.setOnClickListener(this)
        }
        // This is set before any early return, so a download still running for an earlier id sees
        // the mismatch and skips its result.
        currImgId = id
        // These two ids use bundled drawables and never touch the cache or the network.
        if (id == "dr_lex")
        {
            setDataByBtm(BitmapFactory.decodeResource(context.resources,R.drawable.lex_opi))
            return
        }
        else if (id == "anonymous") {
            setDataByBtm(BitmapFactory.decodeResource(context.resources,R.drawable.icon_anonymous_profile))
            return
        }
        val url = Constants.PROFILE_IMAGE_URL + id
        // Only a URL not yet in the cache starts a download. Two calls for the same URL before the
        // first download ends each start their own thread.
        if (!AppManager.imagesCache!!.containsKey(url)) {
            // The download runs off the main thread, since Android does not allow network access
            // on it. View updates go back through runOnUiThread.
            thread {
                val url1 = URL(url)
                try {
                    // decodeStream returns null when the data can't be decoded, and use closes the
                    // stream in every case.
                    val currImg = url1.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                    // The bitmap is cached before the id check, so even an outdated download fills
                    // the cache for later calls.
                    AppManager.imagesCache?.put(url, currImg)
                    (context as Activity).runOnUiThread {
                        // Example: setImg("a") is followed by setImg("b") before a's download
                        // ends. currImgId is then "b", so a's bitmap is dropped and b's picture
                        // stays.
                        if (currImgId != id) return@runOnUiThread
                        // With showHintByDefault, a missing bitmap shows profile_photo_icon;
                        // otherwise setDataByBtm falls back to avatar_placeholder.
                        if (showHintByDefault && currImg == null) {
                            setDataByBtm(BitmapFactory.decodeResource(context.resources,R.drawable.profile_photo_icon))
                        } else {
                            setDataByBtm(currImg)
                        }
                    }
                } catch (e: Exception) {
                    // The image stays unchanged if the download fails
                }

            }
        } else {
            // A cache hit is applied at once on the calling thread, with the same null handling as
            // the download path.
            val currImg = AppManager.imagesCache!![url]
            if (showHintByDefault && currImg == null) {
                setDataByBtm(BitmapFactory.decodeResource(context.resources,R.drawable.profile_photo_icon))
            } else {
                setDataByBtm(currImg)
            }
        }
    }

    /**
     * A non-null bitmap is clipped to the image view's outline. Null shows avatar_placeholder, so
     * a null result replaces the previous picture rather than keeping it.
     */
    fun setDataByBtm(image: Bitmap?) {
        if (image != null) {
            currView.findViewById<ImageView>(R.id.profile_image_item_holder_img).clipToOutline = true
            currView.findViewById<ImageView>(R.id.profile_image_item_holder_img).setImageBitmap(image)
        } else {
            currView.findViewById<ImageView>(R.id.profile_image_item_holder_img).setImageDrawable(ContextCompat.getDrawable(context,R.drawable.avatar_placeholder))
        }
    }
    /**
     * Fills the shared popup from accountInfo and shows it. speciality, university, country,
     * score, professionsRatings, topSpecializations and mainAchievement must be non-null, as must
     * latestAchievements when mainAchievement has "img_code", since the !! operators throw
     * otherwise.
     */
    fun setAddInfoData() {
        if (accountInfo == null){
            return
        }
        val addInfoRequest = JSONObject()
        addInfoRequest.put("user", accountInfo?.id)
        val headers = JSONObject()
        headers.put("return_error", "1")
        if (accountInfo?.id != AppManager.prefs.userId && showSubscriptionInfo == true){
            if (accountInfo?.isProfessor == true){
            }
        }
        ((context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable)).setVisibility(
            View.VISIBLE
        )
        ((context as Activity).window.decorView.findViewById<View>(R.id.account_additional_info_popup)).setVisibility(View.VISIBLE)

        // All popup views are found in the Activity's decor view, not inside this view, so every
        // ProfileImageView on screen fills the same popup.
        val view = ((context as Activity).window.decorView)
        val displayMetrics = getResources().getDisplayMetrics();
        // Example: on a screen 1080 px wide, 1080 * 0.28 = 302.4 truncates to 302, giving a 302 x
        // 302 px square.
        view.findViewById<ProfileImageView>(R.id.profile_info_img_view).findViewById<ConstraintLayout>(R.id.profile_image_item_root).layoutParams = ConstraintLayout.LayoutParams((displayMetrics.widthPixels * 0.28).toInt(), ((displayMetrics.widthPixels * 0.28).toInt()))
        // The popup picture gets a size of 100 dp through setImg. Because info is null here, this
        // call doesn't make that picture clickable.
        view.findViewById<ProfileImageView>(R.id.profile_info_img_view).setImg( accountInfo?.id,null,100)
        view.findViewById<StandartRegularTextView>(R.id.profile_info_person_name).setText(accountInfo?.name)
        // Empty fields use INVISIBLE so they keep their space in the layout. An empty score
        // instead hides its row and title with GONE. A filled field is shown again, since the
        // popup is shared by every account.
        if (accountInfo!!.speciality!!.length > 0){
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_specialization).setText(accountInfo?.speciality)
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_specialization).setVisibility(View.VISIBLE)
        } else {
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_specialization).setVisibility(View.INVISIBLE)
        }
        if (accountInfo!!.university!!.length > 0){
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_university).setText(accountInfo?.university)
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_university).setVisibility(View.VISIBLE)
        } else {
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_university).setVisibility(View.INVISIBLE)
        }
        if (accountInfo!!.country!!.length > 0){
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_country).setText(accountInfo?.country)
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_country).setVisibility(View.VISIBLE)
        } else {
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_country).setVisibility(View.INVISIBLE)
        }
        // The level is written unconditionally, with no empty check like the fields above.
        view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_level_body).setText(accountInfo?.level)
        if (accountInfo!!.score!!.length > 0){
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_score_body).setText(accountInfo?.score)
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_score_body).setVisibility(View.VISIBLE)
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_score_title).setVisibility(View.VISIBLE)
        } else {
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_score_body).setVisibility(View.GONE)
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_score_title).setVisibility(View.GONE)
        }
        // Both values are shown with a percent sign appended; for example, an efficiency of 87
        // shows "87%".
        view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_efficiency_body).setText("${accountInfo?.efficiency}%")
        view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_success_rate_body).setText("${accountInfo?.successRate}%")
        // Zero taken quizzes shows the plain quiz title. Any other count shows the total label,
        // the separator, a space and the count, so 12 quizzes ends in " 12".
        if (accountInfo != null && accountInfo?.totalTakenQuizzes == 0){
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_main_title).setText(context.getString(
                R.string.quiz))
        } else {
            val quizText: String = "${context.getString(R.string.total_taken_quizzes)}${context.getString(R.string.separator)} ${accountInfo?.totalTakenQuizzes.toString()}"
            view.findViewById<StandartRegularTextView>(R.id.profile_info_person_quiz_main_title).setText(quizText)
        }
        // A new adapter is set on every call, so the list always shows the current account's
        // professionsRatings.
        view.findViewById<ListView>(R.id.profile_info_person_quiz_info_by_list).adapter = ProfileSpecialityAddInfoListAdapter(context as Activity, accountInfo!!.professionsRatings!!)
        val topSpecializations: JSONArray = accountInfo!!.topSpecializations!!
        val specAmount = topSpecializations.length()
        // Only the first three entries fill the fixed rows 1–3; later entries are ignored. The
        // header titles become visible only if there is at least one entry. The rows and titles
        // are hidden first, so rows left from an earlier account don't show.
        for (rowId in listOf(R.id.profile_info_top_specialties_title, R.id.profile_info_top_score_title, R.id.profile_info_top_rank_title,
                R.id.profile_info_top_specialties_text_1, R.id.profile_info_top_score_text_1, R.id.profile_info_top_rank_text_1,
                R.id.profile_info_top_specialties_text_2, R.id.profile_info_top_score_text_2, R.id.profile_info_top_rank_text_2,
                R.id.profile_info_top_specialties_text_3, R.id.profile_info_top_score_text_3, R.id.profile_info_top_rank_text_3)) {
            view.findViewById<View>(rowId).setVisibility(View.GONE)
        }
        // Each entry must hold "spec", "score" and "level", since org.json's getString and getInt
        // throw when a key is missing. The spec is passed through translateLocalLocale and the
        // level through getLevelDescription. With five entries, i = 3 and i = 4 match no branch.
        for(i in 0 until specAmount){
            view.findViewById<StandartRegularTextView>(R.id.profile_info_top_specialties_title).setVisibility(View.VISIBLE)
            view.findViewById<StandartRegularTextView>(R.id.profile_info_top_score_title).setVisibility(View.VISIBLE)
            view.findViewById<StandartRegularTextView>(R.id.profile_info_top_rank_title).setVisibility(View.VISIBLE)
            if (i == 0){
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_specialties_text_1).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_score_text_1).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_rank_text_1).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_specialties_text_1).setText(AppManager.instance?.translateLocalLocale((topSpecializations[i] as JSONObject).getString("spec"))!!)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_score_text_1).setText((topSpecializations[i] as JSONObject).getString("score"))
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_rank_text_1).setText(AppManager.instance?.getLevelDescription((topSpecializations[i] as JSONObject).getInt("level"),context)!!)
            }
            if (i == 1){
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_specialties_text_2).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_score_text_2).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_rank_text_2).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_specialties_text_2).setText(AppManager.instance?.translateLocalLocale((topSpecializations[i] as JSONObject).getString("spec"))!!)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_score_text_2).setText((topSpecializations[i] as JSONObject).getString("score"))
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_rank_text_2).setText(AppManager.instance?.getLevelDescription((topSpecializations[i] as JSONObject).getInt("level"),context)!!)
            }
            if (i == 2){
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_specialties_text_3).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_score_text_3).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_rank_text_3).setVisibility(View.VISIBLE)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_specialties_text_3).setText(AppManager.instance?.translateLocalLocale((topSpecializations[i] as JSONObject).getString("spec"))!!)
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_score_text_3).setText((topSpecializations[i] as JSONObject).getString("score"))
                view.findViewById<StandartRegularTextView>(R.id.profile_info_top_rank_text_3).setText(AppManager.instance?.getLevelDescription((topSpecializations[i] as JSONObject).getInt("level"),context)!!)
            }
        }
        // Whether mainAchievement has "img_code" decides the whole achievement area. Without it,
        // the latest achievements are hidden too, even when present.
        if (accountInfo?.mainAchievement!!.has("img_code")){
            view.findViewById<View>(R.id.profile_achievment_backgroung).setVisibility(View.VISIBLE)
            view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_main).setVisibility(View.VISIBLE)
            view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_main).setImg(accountInfo?.mainAchievement!!.getString("img_code"),50)
            val latestAchievements: JSONArray? = accountInfo?.latestAchievements
            // Both small slots are hidden first, so a slot filled for an earlier account doesn't
            // stay. Only the first two latest achievements are ever shown.
            view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_0).setVisibility(View.GONE)
            view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_1).setVisibility(View.GONE)
            if (latestAchievements!!.length() > 0){
                for(i in 0 until latestAchievements.length()){
                    if (i == 0){
                        view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_0).setVisibility(View.VISIBLE)
                        view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_0).setImg((latestAchievements[i] as JSONObject).getString("img_code"),50)
                    }
                    if (i == 1){
                        view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_1).setVisibility(View.VISIBLE)
                        view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_1).setImg((latestAchievements[i] as JSONObject).getString("img_code"),50)
                    }
                }
            }
        } else {
            // All achievement views are hidden so nothing from an earlier account stays visible.
            view.findViewById<View>(R.id.profile_achievment_backgroung).setVisibility(View.GONE)
            view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_0).setVisibility(View.GONE)
            view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_main).setVisibility(View.GONE)
            view.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_1).setVisibility(View.GONE)
        }
    }
    /**
     * Runs when the picture itself is tapped. The keyboard is hidden with the tapped view's window
     * token and the popup is filled. Then this view becomes the click listener of the popup's
     * controls, replacing whichever ProfileImageView opened it before, so later clicks there read
     * this view's accountInfo.
     */
    fun clickOnImgActivate(view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        setAddInfoData()
        ((context as Activity).window.decorView.findViewById<ImageView>(R.id.profile_info_close_img))?.setOnClickListener(this)
        ((context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable))?.setOnClickListener(this)
        ((context as Activity).window.decorView.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_0))?.setOnClickListener(this)
        ((context as Activity).window.decorView.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_1))?.setOnClickListener(this)
        ((context as Activity).window.decorView.findViewById<AchievementImageView>(R.id.profile_achievement_info_img_main))?.setOnClickListener(this)
    }

    /**
     * Toggles the shared description text: it is shown only when currently GONE and currText is
     * non-empty, and hidden otherwise. So while one description is visible, a tap on any
     * achievement hides it, and a second tap is needed to show the other.
     */
    fun showHideAchievmentDescription(currText: String, currTitle: String) {
        val view = ((context as Activity).window.decorView)
        if (view.findViewById<StandartRegularTextView>(R.id.profile_info_achievement_info).getVisibility() == View.GONE && currText.length > 0){
            view.findViewById<StandartRegularTextView>(R.id.profile_info_achievement_info).setVisibility(View.VISIBLE)
            var textToPut: String = ""
            // The title is skipped when empty or equal to the text "null". Example: title "First
            // quiz" and text "Solve one quiz" give "<b>First quiz</b><br/>Solve one quiz",
            // rendered as HTML in legacy mode, so markup inside the text is rendered too.
            if (currTitle.length > 0 && currTitle != "null"){
                textToPut += "<b>${currTitle}</b><br/>"
            }
            textToPut += currText
            view.findViewById<StandartRegularTextView>(R.id.profile_info_achievement_info).setText(HtmlCompat.fromHtml(textToPut, HtmlCompat.FROM_HTML_MODE_LEGACY))
        } else {
            view.findViewById<StandartRegularTextView>(R.id.profile_info_achievement_info).setVisibility(View.GONE)
        }
    }



    /**
     * Clicks from the popup arrive here because clickOnImgActivate registered this view on them.
     * They are routed by id, ids that match no branch are ignored, and only a click on the picture
     * itself opens the popup.
     */
    override fun onClick(it:View?) {
        if (it?.id != currView.id){
            if (it?.id == R.id.profile_achievement_info_img_0){
                // Index 0 matches the first small slot filled in setAddInfoData. "active_text" is
                // required, while a missing "active_title" leaves the title empty.
                val currAchievement = accountInfo?.latestAchievements?.get(0) as JSONObject
                var currTitle: String = ""
                if (currAchievement.has("active_title")){
                    currTitle = currAchievement.getString("active_title")
                }
                showHideAchievmentDescription(currText = currAchievement.getString("active_text"),currTitle = currTitle)
                return
            }
            if (it?.id == R.id.profile_achievement_info_img_1){
                // Index 1 matches the second small slot, with the same title and text rule.
                val currAchievement = accountInfo?.latestAchievements?.get(1) as JSONObject
                var currTitle: String = ""
                if (currAchievement.has("active_title")){
                    currTitle = currAchievement.getString("active_title")
                }
                showHideAchievmentDescription(currText = currAchievement.getString("active_text"),currTitle = currTitle)
                return
            }
            if (it?.id == R.id.profile_achievement_info_img_main){
                var currTitle: String = ""
                // The main achievement follows the same rule: an optional title and a required
                // text.
                if (accountInfo?.mainAchievement?.has("active_title")!!){
                    currTitle = accountInfo?.mainAchievement?.getString("active_title")!!
                }
                showHideAchievmentDescription(currText = accountInfo?.mainAchievement?.getString("active_text")!!,currTitle = currTitle)
                return
            }
            // The close button and the dimming background both hide the popup and the background
            // layer.
            if (it?.id == R.id.profile_info_close_img){
                ((context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable)).setVisibility(
                    View.GONE
                )
                ((context as Activity).window.decorView.findViewById<View>(R.id.account_additional_info_popup)).setVisibility(View.GONE)
                return
            }
            if (it?.id == R.id.navigation_bar_backroud_disable){
                ((context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable)).setVisibility(
                    View.GONE
                )
                ((context as Activity).window.decorView.findViewById<View>(R.id.account_additional_info_popup)).setVisibility(View.GONE)
                return
            }
            return
        }
        // Reached only for a click whose id equals this view's id, that is, a tap on the picture.
        clickOnImgActivate(it!!)
    }


}
