/*
 * Shows an account-completion screen, then opens the navigation bar screen after one second. When
 * the launching intent carries mode "recover", the description is rewritten with the stored
 * profile name before that timed hand-off starts.
 */
package com.evvara.terramedicum.Main.Fragments.Account

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class AccountAllSetAndDoneActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_all_set_and_done)

        // Any other mode, or no mode extra, keeps the description text from the layout.
        if (intent.hasExtra("mode") && intent.getStringExtra("mode") == "recover") {
            // The replace is case-sensitive and swaps every literal "fullName" token in the
            // resource string for the stored name.
            val desc = getString(R.string.welcome_back_thx).replace("fullName", AppManager.prefs.profileFullName.toString(), false)
            findViewById<StandartRegularTextView>(R.id.all_set_description_txt).text = desc
        }

        // Move on to the main screen after a short delay
        Handler().postDelayed({ openNavBar() }, 1000)
    }

    fun openNavBar() {
        // This reassigns the activity's own intent property rather than using a local variable.
        intent = Intent(this, NavigationBarActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        // Finishing here removes this screen, so pressing back from the main screen cannot return
        // to it.
        finish()
    }

}
