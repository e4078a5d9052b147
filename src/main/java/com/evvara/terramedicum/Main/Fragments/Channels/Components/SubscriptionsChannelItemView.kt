/*
 * Shows one subscribed channel as a vertical card row, inflating its layout into itself and
 * filling it from a SubscribeChannelItem. setInfo must run after construction and before currItem
 * is read. It forwards the item, position and optional subscriptionsChannelItemEdit listener to
 * the nested ChannelSubscriptionBtnView, then picks texts and visibility by a mode string:
 * "private", "example", or any other value for the standard layout.
 */
package com.evvara.terramedicum.Main.Fragments.Channels.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.Models.SubscribeChannelItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView

import kotlin.math.roundToInt

class SubscriptionsChannelItemView : LinearLayout, View.OnClickListener {

    /**
     * Set only by setInfo; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var currItem : SubscribeChannelItem
    /**
     * Stays -1 until setInfo supplies the list position.
     */
    var currPosition : Int = -1
    lateinit var currContext : Context
    var currFragment : subscriptionsChannelItemEdit? = null
    constructor(context: Context): this(context, null)
    /**
     * Inflating with attachToRoot true makes the layout's views children of this row, which is why
     * the findViewById calls in setInfo can reach them directly.
     */
    constructor(context: Context, attrs: AttributeSet? = null)
            : super(context, attrs) {
        /* Save Context */
        currContext = context

        /* Inflate View */
        LayoutInflater.from(context)
            .inflate(R.layout.subscription_channel_list_item, this, true)

        /* Prepare View */
        orientation = VERTICAL
    }

    override fun onClick(v: View?) {
        v?.let { view ->

            when (view.id) {

            }


        }
    }

    /**
     * Recognised modes are "private", "example" and "standard"; any unknown value falls through to
     * the standard texts with nothing hidden.
     */
    fun setInfo(item: SubscribeChannelItem, position: Int, tmpFragment: subscriptionsChannelItemEdit? = null, mode: String = "standard") {
        currItem = item;
        currPosition = position;
        currFragment = tmpFragment;

        /* Filling */
        findViewById<ChannelSubscriptionBtnView>(R.id.curr_subscription_btn_view).setInfo(item, position, tmpFragment)

        findViewById<MuliRegularTextView>(R.id.curr_subscription_channel_item_title).text = item.fullName
        findViewById<MuliRegularTextView>(R.id.curr_subscription_channel_item_title_country).text = item.speciality
        // Private mode shows country in the description line, other modes academic rank, each
        // followed by ", " and the university.
        if (mode == "private") {
            findViewById<MuliRegularTextView>(R.id.curr_subscription_channel_item_title_description).text = item.country  + ", " + item.university
        } else {
            findViewById<MuliRegularTextView>(R.id.curr_subscription_channel_item_title_description).text = item.academicRank + ", " + item.university
        }
        findViewById<ProfileImageView>(R.id.curr_subscription_channel_item_image).setImg(item.id, item.account, -1,  false, false)

        if (mode == "private") {
            // The label from two string resources is wrapped in a bold tag and the value is
            // appended as plain text; legacy HTML mode turns the tag into bold styling.
            findViewById<MuliRegularTextView>(R.id.curr_subscription_channel_key_specialties).text = HtmlCompat.fromHtml(
                "<b>${context.getString(R.string.department)+context.getString(R.string.separator)}</b> " + item.department,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        } else {
            findViewById<MuliRegularTextView>(R.id.curr_subscription_channel_key_specialties).text = HtmlCompat.fromHtml(
                "<b>${context.getString(R.string.key_specialties)+context.getString(R.string.separator)}</b> " + item.keySpeciality,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        }

        // Counter reads played over total, e.g. 3 of 8 quizzes shows "3/8".
        findViewById<MuliRegularTextView>(R.id.curr_subscription_games_count_title).text = item.playedQuiz.toString() + "/" + item.totalQuiz.toString()
        // Guards the division against a zero total. With 3 of 8 played, 0.375 times 100 is 37.5,
        // which rounds to 38; a zero total shows a full bar of 100.
        if (item.totalQuiz > 0) {
            findViewById<ProgressBar>(R.id.curr_subscription_games_count).progress = (item.playedQuiz.toFloat() / item.totalQuiz.toFloat() * 100f).roundToInt()
        } else {
            findViewById<ProgressBar>(R.id.curr_subscription_games_count).progress = 100
        }

        // Example mode keeps the texts but hides the button and quiz progress. Resource id 0
        // clears the background and zero elevation removes the shadow, so the card looks flat.
        if (mode == "example") {
            findViewById<ChannelSubscriptionBtnView>(R.id.curr_subscription_btn_view).visibility = View.GONE
            findViewById<MuliRegularTextView>(R.id.curr_subscription_games_count_title).visibility = View.GONE
            findViewById<ProgressBar>(R.id.curr_subscription_games_count).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.curr_subscription_channel_page_root).setBackgroundResource(0)
            findViewById<ConstraintLayout>(R.id.curr_subscription_channel_page_root).elevation = 0f
        }

        // Private mode hides only the subscription button; the quiz counter and bar stay visible.
        if (mode == "private") {
            findViewById<ChannelSubscriptionBtnView>(R.id.curr_subscription_btn_view).visibility = View.GONE
        }
    }
}
