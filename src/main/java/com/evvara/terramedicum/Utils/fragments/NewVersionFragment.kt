package com.evvara.terramedicum.Utils.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton

/**
 * Shown when the server says this version is too old (error code 10, or is_update_availble at
 * loading). It stays over the screen; its button opens this app's page in the store.
 */
class NewVersionFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_version, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<MuliRegularRoundedButton>(R.id.new_version_update_btn)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.new_version_update_btn) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context!!.packageName))
            startActivity(intent)
        }
    }
}
