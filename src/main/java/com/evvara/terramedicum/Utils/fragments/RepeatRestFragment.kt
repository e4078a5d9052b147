/*
 * Base fragment giving subclasses one retry action: remove this fragment from the host's fragment
 * manager, then ask the shared AppManager to repeat its REST call.
 */
package com.evvara.terramedicum.Utils.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evvara.terramedicum.AppManager

open class RepeatRestFragment: Fragment() {

    protected fun executeTryAgain() {
        // This throws if the fragment is detached or its context is not a FragmentActivity.
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.remove(this)
        fragmentTransaction.commit()
        AppManager.getInstance()?.repeatCallRestService()
    }
}
