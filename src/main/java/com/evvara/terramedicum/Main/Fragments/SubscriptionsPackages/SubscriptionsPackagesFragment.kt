/*
 * Shows the subscription packages screen. Once the view exists, the back arrow gets this fragment
 * as its click listener and the SubscriptionPackagesView in the layout fills itself through
 * setInfo. The context kept in onAttach is later cast to FragmentActivity. Its fragment manager
 * removes this fragment when the arrow is tapped, and after that AppManager is told the fragment
 * is paused.
 */
package com.evvara.terramedicum.Main.Fragments.SubscriptionsPackages

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SubscriptionsPackages.Components.SubscriptionPackagesView
import com.evvara.terramedicum.R

/**
 * Subscription packages screen of the navigation bar: shows SubscriptionPackagesView, which loads
 * the example channels.
 */
class SubscriptionsPackagesFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach; closeFragment reads it, so calling closeFragment on a fragment that was
     * never attached throws instead of removing anything.
     */
    private lateinit var currContex: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subscriptions_packages, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.back_arrow_subscriptions_packages).setOnClickListener(this)
        view.findViewById<SubscriptionPackagesView>(R.id.curr_subscriptions_packages_list_cnt).setInfo()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_arrow_subscriptions_packages -> closeFragment()
        }
    }

    /**
     * Builds the removal on the host activity's fragment manager, where commit only schedules it.
     * It then calls setFrmPaused on the AppManager instance; that call is skipped when getInstance
     * returns null.
     */
    fun closeFragment() {
        val trans = (currContex as FragmentActivity).supportFragmentManager.beginTransaction()
        trans.remove(this)
        trans.commit()
        AppManager.getInstance()?.setFrmPaused()
    }
}
