/*
 * Error screen for a failed REST call. Its try-again button hands off to the inherited
 * executeTryAgain, which removes this fragment and reissues the call.
 */
package com.evvara.terramedicum.Utils.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton

class RestErrorFragment: RepeatRestFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rest_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Safe calls skip wiring quietly if the view or button is missing, and then the screen
        // offers no retry.
        this.view?.findViewById<MuliRegularRoundedButton>(R.id.no_connection_try_again_btn)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only this button's id triggers the retry, so other clicks routed here do nothing.
        if (v?.id == R.id.no_connection_try_again_btn) {
            executeTryAgain()
        }
    }
}
