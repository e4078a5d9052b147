/*
 * Turns an account-info JSON response into popup state on the given ProfileImageView, whose
 * context must be an Activity because the popup views are looked up in that Activity's window. The
 * response is parsed and stored before the subscription button is set. The dimming layer and popup
 * are then shown on every call, error responses included.
 */
package com.evvara.terramedicum.Utils.Components

import android.app.Activity
import android.widget.RelativeLayout
import android.view.View

import com.evvara.terramedicum.Main.Fragments.Channels.Components.ChannelSubscriptionBtnView
import com.evvara.terramedicum.Models.AccountAddInfoItem
import com.evvara.terramedicum.R

import org.json.JSONObject

// Stores the received account info, toggles the subscription button and shows the info popup
internal class AddInfoResponseHandler(private val profileView: ProfileImageView) : (JSONObject?) -> Unit {
    override fun invoke(currData: JSONObject?) {
        // A response holding an "errorCode" key skips parsing, so accountInfo and the button keep
        // their previous state.
        if (!currData?.has("errorCode")!!) {
            profileView.accountInfo = AccountAddInfoItem(currData!!, profileView.context)
            if (profileView.accountInfo != null && profileView.accountInfo?.isProfessor!!){
                // The button is shown only for a professor whose subscription info is present; in
                // every other case it is set to GONE.
                if (profileView.accountInfo?.subscriptionInfo != null){
                    (profileView.rootView.findViewById<ChannelSubscriptionBtnView>(R.id.profile_info_subscription_btn)).setVisibility(View.VISIBLE)
                    (profileView.rootView.findViewById<ChannelSubscriptionBtnView>(R.id.profile_info_subscription_btn)).setInfo(profileView.accountInfo?.subscriptionInfo!!, -1)
                } else {
                    (profileView.rootView.findViewById<ChannelSubscriptionBtnView>(R.id.profile_info_subscription_btn)).setVisibility(View.GONE)
                }
            } else {
                (profileView.rootView.findViewById<ChannelSubscriptionBtnView>(R.id.profile_info_subscription_btn)).setVisibility(View.GONE)
            }
        }
        ((profileView.context as Activity).window.decorView.findViewById<RelativeLayout>(R.id.navigation_bar_backroud_disable)).setVisibility(
            View.VISIBLE
        )
        ((profileView.context as Activity).window.decorView.findViewById<View>(R.id.account_additional_info_popup)).setVisibility(View.VISIBLE)
    }
}
