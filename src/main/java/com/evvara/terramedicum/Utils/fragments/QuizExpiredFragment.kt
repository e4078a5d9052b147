/*
 * Shows a screen saying the quiz has expired, with one button that leaves it. When the view is
 * created, it resets the challenge opponent id and competition in AppManager to empty strings. On
 * a tap, the target screen comes from preferences: navigation bar if the user is registered, intro
 * if they are not but accepted the terms, and account creation in any other case. The intent is
 * stored as the activity's intent, launched with new-task and clear-top flags and an upward slide,
 * and then this activity finishes.
 */
package com.evvara.terramedicum.Utils.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Intro.IntroActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton

class QuizExpiredFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_quiz_expired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Clearing both values here means a later screen does not pick up the expired challenge.
        AppManager.challengeOpponentId  = ""
        AppManager.challengeCompetition  = ""

        super.onViewCreated(view, savedInstanceState)
        var btn = this.view?.findViewById<MuliRegularRoundedButton>(R.id.quiz_expired_btn)
        btn?.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        val id = v?.id
        when(id) {
            R.id.quiz_expired_btn -> {
                // A null userRegistered, or a null termsConditions for an unregistered user,
                // throws from !!.
                if(AppManager.prefs.userRegistered!!) {
                    activity!!.intent = Intent(context, NavigationBarActivity::class.java)
                }
                else {
                    if (AppManager.prefs.termsConditions!!) {
                        activity!!.intent = Intent(context, IntroActivity::class.java)
                    } else {
                        // This branch is reached only when termsConditions is false, so the
                        // assignment does not change it.
                        AppManager.prefs.termsConditions = false
                        activity!!.intent = Intent(context, CreateNewAccountActivity::class.java)
                    }
                }
                // Flags are added to the intent created in this tap, not to one left from an
                // earlier launch.
                activity!!.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(activity!!.intent)
                activity!!.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                activity!!.finish()
            }
        }
    }
}
