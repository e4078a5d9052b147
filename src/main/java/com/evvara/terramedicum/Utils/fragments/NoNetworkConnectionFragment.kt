package com.evvara.terramedicum.Utils.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton

/**
 * Shown when there is no connection or the request failed on the way. Its one button calls
 * executeTryAgain, which removes this screen and repeats the REST call.
 */
class NoNetworkConnectionFragment: RepeatRestFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_no_network_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<MuliRegularRoundedButton>(R.id.no_connection_try_again_btn)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.no_connection_try_again_btn) {
            executeTryAgain()
        }
    }
}
