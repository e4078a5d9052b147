/*
 * Builds one page per SubscribeChannelItem by inflating an example item layout and filling its
 * SubscriptionsChannelItemView with that item. The root view of each page is also the key object
 * handed back to the pager. The pager calls instantiateItem to add a page, isViewFromObject to
 * match that object to its child view, and destroyItem to remove it. getCount follows itemsList,
 * so the pager has to be told whenever the list changes.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evvara.terramedicum.Main.Fragments.Channels.Components.SubscriptionsChannelItemView
import com.evvara.terramedicum.Models.SubscribeChannelItem
import com.evvara.terramedicum.R

/**
 * A [PagerAdapter] that shows one example channel item view per page.
 */
class ChannelsExamplePagerAdapter(itemsList: ArrayList<SubscribeChannelItem>, tmpContext: Context) : PagerAdapter() {

    /**
     * Each instantiateItem call overwrites this, so it refers only to the most recently built
     * page.
     */
    var view: View? = null
    var fragments = HashMap<Int, Fragment>()
    /**
     * instantiateItem reads this by position, so every index below getCount must exist in it.
     */
    var itemsList = itemsList
    var currContext: Context? = tmpContext

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = currContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent, so the view has no layout params until addView attaches it
        // to the container.
        view = inflater.inflate(R.layout.fragment_channels_example_list_item_view, null)
        if(view != null) {
            val subscriptionItem = view!!.findViewById(R.id.subscription_channell_example_item_full_view_item) as SubscriptionsChannelItemView?
            if(subscriptionItem != null) {
                subscriptionItem.setInfo(itemsList.get(position), -1, null, "example")
            }
        }
        container.addView(view)
        // The page view itself is the key object that the pager later passes to isViewFromObject
        // and destroyItem.
        return view!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View?)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // An identity check is enough because instantiateItem returns the page view itself as the
        // key.
        return view === obj
    }
}
