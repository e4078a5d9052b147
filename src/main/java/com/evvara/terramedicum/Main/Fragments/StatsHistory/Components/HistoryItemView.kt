/*
 * A list row that shows one past quiz or challenge result. It inflates its layout into itself, and
 * then setInfo fills it in: the level or difficulty line, the favourite star, the challenge
 * outcome, the score and efficiency line, a status icon, the detail texts, the source and a
 * background for played items. A tap on the star goes through onClick to onFvrtClick, which swaps
 * the icon and sends the stored position to the host fragment through favoriresChange. setInfo
 * attaches the star's click listener only after it has stored currFragmentContext and
 * currPosition, so no click can reach the lateinit fields before they are set.
 */
package com.evvara.terramedicum.Main.Fragments.StatsHistory.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.ProfileHistoryItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import java.util.Locale

class HistoryItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs),
    View.OnClickListener {

    lateinit var currContext: Context
    lateinit var currItem: ProfileHistoryItem
    lateinit var currFragmentContext: Fragment
    /**
     * Stays -1 until setInfo stores the row's position.
     */
    var currPosition: Int = -1
    /**
     * Copied from the item in setInfo. onFvrtClick reads it to choose which icon to show but does
     * not change it.
     */
    var isFav = false

    init {
        currContext = context
        // attachToRoot is true, so the layout's children become children of this LinearLayout, and
        // every findViewById below searches them.
        LayoutInflater.from(context).inflate(R.layout.profile_history_item, this, true)
        orientation = VERTICAL
    }

    override fun onClick(view: View?) {

        // Only the favourites star id is handled. A null view or any other id matches no branch
        // and does nothing.
        when (view?.id) {
            R.id.profile_history_item_favorites -> {
                onFvrtClick()
            }
        }
    }


    /**
     * A favourite item gets the filter_favorites icon and any other item gets the filled star. The
     * host is then told the position. The cast throws ClassCastException if the fragment passed to
     * setInfo does not implement favoriresChange.
     */
    fun onFvrtClick() {

        if (isFav) {
            findViewById<ImageView>(R.id.profile_history_item_favorites)
                .setImageResource(R.drawable.filter_favorites)
        } else {
            findViewById<ImageView>(R.id.profile_history_item_favorites)
                .setImageResource(R.drawable.favorites_star_icon)
        }

        (currFragmentContext as favoriresChange).favoriresItemClicked(currPosition)

    }

    /**
     * Stores the position, item and fragment first. The rest runs only when the item has both a
     * result and a quiz; otherwise the inflated layout is left as it is.
     */
    fun setInfo(item: ProfileHistoryItem, position: Int, fragmentContext: Fragment) {
        currPosition = position
        currItem = item

        currFragmentContext = fragmentContext
        if (item.result != null && item.quiz != null) {

            //level
            if (currItem.channelId.isEmpty()) {
                // An empty channelId shows the level string followed by result.level. For example,
                // level 3 gives "<level_low> 3".
                findViewById<StandartRegularTextView>(R.id.profile_history_item_level_text).text =
                    "${currContext.getString(R.string.level_low)} ${item.result?.level}"
            } else {

                // The value is lowercased with the default locale and then matched. "Very Hard"
                // becomes "very hard" and shows channel_very_hard. Any value outside the five
                // names, or a null, leaves the text untouched.
                when (item.quiz?.difficultyLevel?.lowercase(Locale.getDefault())) {
                    "hard" -> {
                        findViewById<StandartRegularTextView>(R.id.profile_history_item_level_text).text =
                            "${currContext.getString(R.string.difficulty_level)}${
                                currContext.getString(
                                    R.string.separator
                                )
                            } ${currContext.getString(R.string.channel_hard)}"
                    }
                    "very hard" -> {
                        findViewById<StandartRegularTextView>(R.id.profile_history_item_level_text).text =
                            "${currContext.getString(R.string.difficulty_level)}${
                                currContext.getString(
                                    R.string.separator
                                )
                            } ${currContext.getString(R.string.channel_very_hard)}"
                    }
                    "very easy" -> {
                        findViewById<StandartRegularTextView>(R.id.profile_history_item_level_text).text =
                            "${currContext.getString(R.string.difficulty_level)}${
                                currContext.getString(
                                    R.string.separator
                                )
                            } ${currContext.getString(R.string.channel_very_easy)}"
                    }
                    "easy" -> {
                        findViewById<StandartRegularTextView>(R.id.profile_history_item_level_text).text =
                            "${currContext.getString(R.string.difficulty_level)}${
                                currContext.getString(
                                    R.string.separator
                                )
                            } ${currContext.getString(R.string.channel_easy)}"
                    }
                    "medium" -> {
                        findViewById<StandartRegularTextView>(R.id.profile_history_item_level_text).text =
                            "${currContext.getString(R.string.difficulty_level)}${
                                currContext.getString(
                                    R.string.separator
                                )
                            } ${currContext.getString(R.string.channel_medium)}"
                    }
                }
            }

            isFav = item.isFavourite
            if (item.isFavourite) {
                findViewById<ImageView>(R.id.profile_history_item_favorites).setImageResource(R.drawable.favorites_star_icon)
            }
            // The star is hidden whenever AppManager holds a selected subscribe channel, whatever
            // the item's favourite state.
            if (AppManager.currSelectedSubscribeChannel!=null){
                findViewById<ImageView>(R.id.profile_history_item_favorites).visibility = View.GONE
            }


            // The challenge line appears only for type "challenge" with both a challengeResult and
            // opponentData; every other row hides it.
            if (currItem.type == "challenge" && currItem.challengeResult != null && currItem.challengeResult?.opponentData != null) {
                // The template's _status_ and _name_ markers are replaced below. A marker that is
                // absent is simply left alone by replace.
                var titleString = context.getString(R.string.challenge_against)
                if (currItem.challengeResult?.chellengeStatus == "win") {
                    titleString = titleString.replace(
                        "_status_",
                        "<b><font color='#5a7c49'>${currContext.getString(R.string.won)}</font></b>"
                    )
                } else if (currItem.challengeResult?.chellengeStatus == "lose") {
                    titleString = titleString.replace(
                        "_status_",
                        "<b><font color='#ea0a0b'>${currContext.getString(R.string.lost)}</font></b>"
                    )
                } else {
                    titleString = titleString.replace(
                        "_status_",
                        "<b><font color='#000000'>${currContext.getString(R.string.draw)}</font></b>"
                    )
                }
                // When the opponent name is null, toString on the nullable expression inserts the
                // text "null".
                titleString = titleString.replace(
                    "_name_",
                    (currItem.challengeResult?.opponentData?.name).toString()
                )

                // FROM_HTML_MODE_LEGACY renders the b and font color tags built above.
                findViewById<MuliRegularTextView>(R.id.profile_history_item_challenge_info).text =
                    HtmlCompat.fromHtml(titleString, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                findViewById<MuliRegularTextView>(R.id.profile_history_item_challenge_info).visibility =
                    View.GONE
            }


            // The !! throws NullPointerException when score is null, even though result itself was
            // checked.
            val score = item.result?.score!!
            // A null efficiency becomes the text "null".
            val efficiency = item.result?.efficiency.toString()
            val scoreStatus: String
            val scoreCol: String
            // Only "win" gets a plus sign and green; everything else gets a minus and red. For
            // example, score 40 with status "lose" gives "-40" in #ea0a0b.
            if (item.result?.status == "win") {
                scoreStatus = "+${score.toString()}"
                scoreCol = "#5a7c49"
            } else {
                scoreStatus = "-${score.toString()}"
                scoreCol = "#ea0a0b"
            }


            // Challenge rows show only the efficiency. Other rows show the earned score and the
            // efficiency, separated by a bar padded with &nbsp.
            if (currItem.type == "challenge") {
                findViewById<MuliRegularTextView>(R.id.profile_history_item_other_members).text =
                    HtmlCompat.fromHtml(
                        "(<i>" + currContext.getString(R.string.efficiency) + "<font color='#5a7c49'><b> $efficiency%</b></font>)</i>",
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
            } else {
                findViewById<MuliRegularTextView>(R.id.profile_history_item_other_members).text =
                    HtmlCompat.fromHtml(
                        "<i>(" + currContext.getString(R.string.earned_score) + "<font color='${scoreCol}'><b> $scoreStatus</b></font>&nbsp    |    &nbsp " + currContext.getString(
                            R.string.efficiency
                        ) + "<font color='#5a7c49'><b> ${efficiency}%</b></font>)</i>",
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
            }


            //status img

            if (item.result?.status == "win") {
                // Uses the same rule as the score: only "win" shows the success icon.
                findViewById<ImageView>(R.id.profile_history_item_status_img).setImageResource(R.drawable.success)
            } else {
                findViewById<ImageView>(R.id.profile_history_item_status_img).setImageResource(R.drawable.failed)
            }
            // Joins the quiz time and title with " - ". A null time is concatenated as "null".
            findViewById<MuliRegularTextView>(R.id.profile_history_item_description_text).text =
                (item.quiz?.time + " - " + item.quiz?.getTitleText(context)).toString()
            findViewById<MuliRegularTextView>(R.id.profile_history_item_findings_text).text =
                "${currContext.getString(R.string.findings)} (${item.result?.findingsCount})"
            findViewById<MuliRegularTextView>(R.id.profile_history_item_total_cost_text).text =
                "${currContext.getString(R.string.total_cost)}${item.result?.price}"
            findViewById<MuliRegularTextView>(R.id.profile_history_item_diagnose_text).text =
                item.diagnose


            // The source is rendered as HTML when present and hidden when empty.
            if (item.source.isNotEmpty()) {
                findViewById<MuliRegularTextView>(R.id.profile_history_item_source_text).text =
                    HtmlCompat.fromHtml(item.source, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                findViewById<MuliRegularTextView>(R.id.profile_history_item_source_text).visibility =
                    View.GONE
            }
            // Any positive played count swaps the root background to the disabled drawable.
            if (item.played>0){
                findViewById<ConstraintLayout>(R.id.profile_history_item_root).background = ContextCompat.getDrawable(currContext,R.drawable.rounded_corners_disabled)
            }

            // The listener is attached only inside the guarded branch, so rows lacking a result or
            // quiz never reach onClick.
            findViewById<ImageView>(R.id.profile_history_item_favorites).setOnClickListener(this)


        }
    }

    /**
     * The host fragment must implement this interface. It receives the position stored by setInfo,
     * not the item itself.
     */
    interface favoriresChange {
        fun favoriresItemClicked(position: Int)
    }
}
