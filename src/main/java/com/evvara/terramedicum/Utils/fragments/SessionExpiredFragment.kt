/*
 * Shows a session-expired screen whose button relaunches the app at MainActivity in a fresh task
 * and then ends the running process.
 */
package com.evvara.terramedicum.Utils.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.MainActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton

class SessionExpiredFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_session_expired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<MuliRegularRoundedButton>(R.id.session_expired_btn)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.session_expired_btn) {
            val intent = Intent(context, MainActivity::class.java)
            // CLEAR_TASK needs NEW_TASK to take effect. Together they drop every activity in the
            // task, so MainActivity becomes its only root.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context!!.startActivity(intent)
            // This stops the process with status 0 right after the launch request, so no code
            // after this line in the app runs.
            Runtime.getRuntime().exit(0)
        }
    }
}
