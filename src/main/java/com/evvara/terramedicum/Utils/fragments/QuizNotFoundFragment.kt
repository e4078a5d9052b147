/*
 * Shows a screen for a quiz that cannot be found, and its button sends the user to one of three
 * activities chosen from stored preferences. When the view is created it clears the stored
 * challenge opponent and competition, then wires the button. A click replaces the host activity's
 * intent, starts it in a cleared task with a slide-up transition and finishes the host.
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

class QuizNotFoundFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quiz_not_found, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These reset on every view creation, before super runs, so no stale challenge target
        // survives this screen.
        AppManager.setChallengeOpponentId("")
        AppManager.setChallengeCompetition("")
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<MuliRegularRoundedButton>(R.id.quiz_deleted_btn)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.quiz_deleted_btn) {
            // Registered users go to NavigationBarActivity. Unregistered users with
            // termsConditions true go to IntroActivity, and all others go to
            // CreateNewAccountActivity. Null prefs or flags throw here.
            if (AppManager.getPrefs()!!.userRegistered!!) {
                activity!!.intent = Intent(context, NavigationBarActivity::class.java)
            } else {
                if (AppManager.getPrefs()!!.termsConditions!!) {
                    activity!!.intent = Intent(context, IntroActivity::class.java)
                } else {
                    AppManager.getPrefs()!!.termsConditions = false
                    activity!!.intent = Intent(context, CreateNewAccountActivity::class.java)
                }
            }
            // The flags go onto the intent just stored on the host activity, whichever branch set
            // it.
            activity!!.intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
            startActivity(activity!!.intent)
            // The transition must follow startActivity and come before finish so it applies to
            // this switch.
            activity!!.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            activity!!.finish()
        }
    }
}
