/*
 * Renders the subscribe star and the mute bell for one channel row and turns taps into changes.
 * setInfo must run first: it fills the lateinit item, draws both icons from the item's flags and
 * registers this view as the click listener. A tap flips the flag on the shared item object,
 * updates the icon, posts the item's subscribeToUserJson to "channel_favorite_update", and then
 * reports the position and new value to the optional fragment callback. The bell is hidden while
 * the channel is unsubscribed, and mute taps are ignored in that state.
 */
package com.evvara.terramedicum.Main.Fragments.Channels.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.SubscribeChannelItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.ServiceInterface

class ChannelSubscriptionBtnView @JvmOverloads constructor(context : Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs),
    View.OnClickListener {

    /**
     * Accessing this before setInfo has run throws UninitializedPropertyAccessException.
     */
    lateinit var currItem : SubscribeChannelItem
    lateinit var currContext: Context
    var currFragment: subscriptionsChannelItemEdit? = null
    /**
     * Stays at -1 until setInfo supplies the row position that is reported back to currFragment.
     */
    var currPosition = -1

    init {
        currContext = context
        // The layout is inflated into this view, so the child ids below resolve through this
        // view's findViewById.
        LayoutInflater.from(context).inflate(R.layout.subscription_btn_view, this, true)
        this.orientation = LinearLayout.VERTICAL
    }

    override fun onClick(v: View?) {
        // Only the bell container and the star image are handled, since those are the two views
        // setInfo attaches this listener to.
        when ( v?.id ) {
            R.id.bell_notification_img_cnt ->{
                changeSubscriptionMute()
            }
            R.id.curr_subscription_channel_item_your_score -> {
                changeSubscription()
            }
        }
    }

    fun sendDataForSubscription(){
        // The same payload is sent for both subscription and mute changes, and the empty trailing
        // lambda ignores the response.
        val jsonData = currItem.subscribeToUserJson
        val apiController: ServiceInterface = AppManager.getApiController()
        apiController.post("channel_favorite_update",
            context, R.id.navigation_bar_activity, jsonData) {}
    }

    /*
    Subscription to channel
    */
    fun changeSubscription(){
        // For example, a subscribed item becomes unsubscribed, the star switches to
        // filter_favorites, and the bell is hidden.
        if(currItem.isSubscribed){
            currItem.isSubscribed = false
            findViewById<ImageView>(R.id.curr_subscription_channel_item_your_score).setImageResource( R.drawable.filter_favorites )
            findViewById<ImageView>(R.id.bell_notification_img).visibility = View.INVISIBLE
        } else {
            currItem.isSubscribed = true
            findViewById<ImageView>(R.id.curr_subscription_channel_item_your_score).setImageResource( R.drawable.favorites_star_icon )
            findViewById<ImageView>(R.id.bell_notification_img).visibility = View.VISIBLE
        }

        // This is sent after the flag and icons change, so the post and the callback both follow
        // the new state.
        sendDataForSubscription()

        currFragment?.let{
            currFragment?.subscriptionsChangeChannelItemSubscribe(currPosition, currItem.isSubscribed)
        }
    }

    /*
        Mute Notifications
     */
    fun changeSubscriptionMute(){
        // The bell's visibility stands in for the subscribed check, so unsubscribed rows cannot
        // change their mute state.
        if(findViewById<ImageView>(R.id.bell_notification_img).visibility == View.VISIBLE){
            if(currItem.isMuted){
                currItem.isMuted = false
                findViewById<ImageView>(R.id.bell_notification_img).setImageResource(R.drawable.bell_notification)
            } else {
                currItem.isMuted = true
                findViewById<ImageView>(R.id.bell_notification_img).setImageResource(R.drawable.bell_notification_mute)
            }

            sendDataForSubscription()

            currFragment?.let{
                currFragment?.subscriptionsChangeChannelItemMute(currPosition, currItem.isMuted)
            }
        }
    }

    /*
    Set the item info
     */
    fun setInfo(item : SubscribeChannelItem, position : Int, tmpFragment: subscriptionsChannelItemEdit? = null){
        // A reused row can call this again, which overwrites the item, position and callback from
        // the previous binding.
        currItem = item
        currPosition = position
        currFragment = tmpFragment

        //Bell Mute Icon
        if(item.isMuted){
            findViewById<ImageView>(R.id.bell_notification_img).setImageResource(R.drawable.bell_notification_mute)
        }else{
            findViewById<ImageView>(R.id.bell_notification_img).setImageResource(R.drawable.bell_notification)
        }
        // The listener goes on the container rather than the image, which matches the id that
        // onClick checks for.
        findViewById<LinearLayout>(R.id.bell_notification_img_cnt).setOnClickListener(this)

        // Bell visibility is set here after its icon, so an unsubscribed item keeps its mute icon,
        // just hidden.
        if( item.isSubscribed ){
            findViewById<ImageView>(R.id.curr_subscription_channel_item_your_score).setImageResource( R.drawable.favorites_star_icon )
            findViewById<ImageView>(R.id.bell_notification_img).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.curr_subscription_channel_item_your_score).setImageResource( R.drawable.filter_favorites )
            findViewById<ImageView>(R.id.bell_notification_img).visibility = View.INVISIBLE
        }

        //toggle the subscription on click
        findViewById<ImageView>(R.id.curr_subscription_channel_item_your_score).setOnClickListener(this)
    }
}
