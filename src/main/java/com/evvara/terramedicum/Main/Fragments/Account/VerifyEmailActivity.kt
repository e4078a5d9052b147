/*
 * Shows a VerifyEmailView for the address in prefs with the "standart_btn" option and serves as
 * its EmailVerified callback. When a code is reported, it opens NavigationBarActivity with
 * NEW_TASK and CLEAR_TOP and finishes itself; the code is not used. profileMail must be set
 * beforehand, or !! throws.
 */
package com.evvara.terramedicum.Main.Fragments.Account

import android.content.Intent
import android.os.Bundle
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.Account.Components.VerifyEmailView
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.R

class VerifyEmailActivity : BaseActivity(), VerifyEmailView.EmailVerified {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_email)

        findViewById<VerifyEmailView>(R.id.verify_email_edit_account_full_body).setEmail(AppManager.prefs.profileMail!!, "standart_btn")
    }

    override fun EmailVerifiedListner(code: String) {
        val intent = Intent(this, NavigationBarActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, 0)
        finish()
    }
}
