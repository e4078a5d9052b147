/*
 * Shows the screen for a used-up score and, from its one button, leaves the host activity for the
 * start screen that fits the stored user state. Creating the view also clears the pending
 * challenge on AppManager. The button picks the next activity from two preferences, starts it with
 * the task flags, then finishes the host.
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

/**
 * Shown for error code 1060: the user's score has run out, so the requested game cannot start.
 */
class ScoreEndedFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_score_ended, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The pending challenge cannot be played either, so it is cleared as soon as this screen
        // is shown.
        AppManager.challengeOpponentId  = ""
        AppManager.challengeCompetition  = ""

        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<MuliRegularRoundedButton>(R.id.score_ended_btn)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.score_ended_btn) {
            // Registered users go to the main screen; others go to the intro if the terms were
            // accepted, else to account creation. A null value in either preference throws at the
            // !!.
            if (AppManager.prefs.userRegistered!!) {
                activity!!.intent = Intent(context, NavigationBarActivity::class.java)
            } else {
                if (AppManager.prefs.termsConditions!!) {
                    activity!!.intent = Intent(context, IntroActivity::class.java)
                } else {
                    activity!!.intent = Intent(context, CreateNewAccountActivity::class.java)
                }
            }
            // The chosen intent replaces the host's own intent and is the one started here.
            activity!!.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(activity!!.intent)
            // Called right after startActivity so the slide animations apply to this switch;
            // finish then removes the host, so back does not return to this screen.
            activity!!.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            activity!!.finish()
        }
    }
}
