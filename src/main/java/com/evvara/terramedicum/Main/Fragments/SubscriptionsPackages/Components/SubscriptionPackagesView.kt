/*
 * Shows a vertical panel whose pager cycles through a few users fetched from the server, and can
 * acknowledge completed billing purchases. setInfo posts a "search_users" request, wraps each
 * returned user in a SubscribeChannelItem and hands the list to showExampleChannels, which
 * installs the pager adapter and starts the auto-slide loop. That loop runs on slideHandler and
 * reposts itself, so onAttachedToWindow and onDetachedFromWindow stop and restart it to keep a
 * single loop per attachment.
 */
package com.evvara.terramedicum.Main.Fragments.SubscriptionsPackages.Components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters.ChannelsExamplePagerAdapter
import com.evvara.terramedicum.Models.SubscribeChannelItem
import com.evvara.terramedicum.R

import org.json.JSONObject

class SubscriptionPackagesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs),View.OnClickListener {

    lateinit var currContext: Context
    lateinit var adapter: ChannelsExamplePagerAdapter
    var currPosition: Int = -1
    /**
     * Must be assigned from outside before handlePurchase is called, since it is lateinit and
     * never set here.
     */
    lateinit var billingClient: BillingClient
    lateinit var subscriptionPackagesListView: ListView
    var subscriptionPackagesList: ArrayList<SkuDetails> = arrayListOf<SkuDetails>()
    var channelsListArr: ArrayList<SubscribeChannelItem> = arrayListOf()
    /**
     * One handler carries both the first delayed start and every slide step, so
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private val slideHandler = android.os.Handler()

    init {
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.subscription_packages_view, this, true)
        orientation = LinearLayout.VERTICAL

    }


    override fun onClick(v: View?) {
        when (v?.id){
            else ->{
            }
        }
    }
    fun handlePurchase(purchase: Purchase) {
        // Only purchases in the PURCHASED state are handled, and already acknowledged ones are
        // skipped so no second request is sent.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The response is ignored, so the outcome of the acknowledgement is not examined
                // here.
                val listener = AcknowledgePurchaseResponseListener { }
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener)
            }
        }
    }

    fun setInfo(){
        val contentParams = JSONObject()
        val request = JSONObject()
        contentParams.put("from", 0)
        contentParams.put("count", 5)
        // The cast requires currContext to be an Activity, and the id of the content view's first
        // child is passed to the call; the request asks for five users starting at offset 0.
        AppManager.apiController.post("search_users", currContext, (currContext as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0).id, contentParams, request) { obj ->
            if (obj!!.has("users")) {
                val channels = obj.getJSONArray("users")

                val arr = arrayListOf<SubscribeChannelItem>()
                for (i in 0 until channels.length()) {
                    arr.add(SubscribeChannelItem(channels.get(i) as JSONObject, currContext))
                }
                showExampleChannels(arr)
            }
        }
    }

    private fun showExampleChannels(arr: ArrayList<SubscribeChannelItem>) {
        channelsListArr = arr
        adapter = ChannelsExamplePagerAdapter(arr, currContext)
        findViewById<ViewPager>(R.id.paid_proffs_pager).setAdapter(adapter)


        // The indicator is revealed and sliding starts only after a 100 ms delay.
        slideHandler.postDelayed({
            findViewById<com.rd.PageIndicatorView>(R.id.pageIndicatorView).visibility = View.VISIBLE
            slideToNext()
        }, 100)
    }

    // Advances the pager every 3 seconds, wrapping back to the first page.
    private fun slideToNext(){
        slideHandler.postDelayed({
          // Example: with 5 channels on item 4, 4 + 1 equals 5, so the pager returns to item 0.
          if (findViewById<ViewPager>(R.id.paid_proffs_pager).currentItem + 1 == channelsListArr.size) {
            findViewById<ViewPager>(R.id.paid_proffs_pager).currentItem = 0
        } else {
              findViewById<ViewPager>(R.id.paid_proffs_pager).currentItem =
                  findViewById<ViewPager>(R.id.paid_proffs_pager).currentItem + 1
        }
             // Reschedules itself, so the loop continues until the view is detached from its
             // window.
             slideToNext()
        }, 3000)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The adapter exists only after data was shown, so attaching before then starts nothing;
        // clearing queued callbacks first keeps a second loop from running alongside a leftover
        // one.
        if (::adapter.isInitialized) {
            slideHandler.removeCallbacksAndMessages(null)
            findViewById<com.rd.PageIndicatorView>(R.id.pageIndicatorView).visibility = View.VISIBLE
            slideToNext()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the self-rescheduling loop and any pending first start while the view is off
        // screen.
        slideHandler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    private fun showItemAt(position: Int){

    }


}
