/*
 * Lets the user share an invitation through whatever app handles plain-text sharing. The invite
 * link carries the user's id. It is URL-encoded together with the title, body and preview image
 * URL as query values of a longer link. The subject, message and that link go into an ACTION_SEND
 * intent. The invite button starts sharing and the back arrow leaves the screen.
 */
package com.evvara.terramedicum.Quiz

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Constants
import java.net.URLEncoder

class SimpleInvitationActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_invitation)
        findViewById<MuliRegularRoundedButton>(R.id.invitation_btn).setOnClickListener(this)
        findViewById<ImageView>(R.id.back_arrow_invitation).setOnClickListener(this)
    }

    fun openShareStandartApp() {

        // userId is appended as is; the whole link is then encoded as one value so its own "?" and
        // "&" do not split the outer query.
        val invitationLink = "https://app-links.example/?user_from_type=invitor&user_from=" + AppManager.prefs.userId

        // URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26", e.g. "a
        // b&c" becomes "a+b%26c".
        val uriLink = URLEncoder.encode(invitationLink, "utf-8")
        val st = "${getString(R.string.simple_invite_title)}"
        val uriSt = URLEncoder.encode(st, "utf-8")
        val sd = "${getString(R.string.simple_invite_body)}"
        val uriSd = URLEncoder.encode(sd, "utf-8")
        val si = "${Constants.PREVIEW_IMAGE_URL}"
        val uriSi = URLEncoder.encode(si, "utf-8")

        val fullUri = "https://app-links.example/?link=$uriLink&ibi=com.evvara.terramedicum&isi=YOUR_APP_STORE_ID&apn=com.evvara.terramedicum&st=$uriSt&sd=$uriSd&si=$uriSi"

        // The intent is implicit and no chooser is used, so the system picks or asks for a handler
        // of text/plain.
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "${getString(R.string.simple_invite_subject)}"
        )
        // The message and link are separated by a newline in the shared text.
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "${getString(R.string.simple_invite_message)}" + "\n" + fullUri
        )
        shareIntent.type = "text/plain"
        this.startActivity(shareIntent)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.invitation_btn -> openShareStandartApp()
            R.id.back_arrow_invitation -> super.onBackPressed()
        }
    }

}
