/*
 * Lets the user share an invitation link to the current quiz through the system share sheet.
 * onCreate connects the invite button to openShareStandartApp and the back arrow to the default
 * back behavior. openShareStandartApp builds a nested link and preview text from the user, profile
 * and quiz data held in AppManager.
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

class InvitationActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitation)

        val btn: MuliRegularRoundedButton = findViewById(R.id.invitation_btn)
        btn.setOnClickListener(this)

        val back_arrow: ImageView = findViewById(R.id.back_arrow_invitation)
        back_arrow.setOnClickListener(this)
    }


    fun openShareStandartApp(){
        // The whole inner link is URL-encoded so that it fits as one query value inside the outer
        // share link.
        var actualLink = URLEncoder.encode("https://invite.example/?id=" + AppManager.prefs.getUserId() + "&uid=" + AppManager.prefs.getCurrentQuiz() + "&user_from_type=user&user_from=" + AppManager.prefs.getUserId(), "utf-8")
        var linkTitle = getString(R.string.preview_title).toString()
        // Placeholders in the preview title are replaced; the !! calls throw if the name or level
        // is null.
        linkTitle = linkTitle.replace("_name_surname", AppManager.prefs.getProfileFullName()!!)
        linkTitle = linkTitle.replace("_quiz_level", AppManager.quiz.getLevel()!!)
        val actualTitle = URLEncoder.encode(linkTitle, "utf-8")
        // The subtitle is the quiz title, then the first 50 characters of the complaints with
        // "___ENTER___" markers turned into spaces, then "..." added every time.
        val actualSubtitle = URLEncoder.encode(AppManager.quiz.getTitleText(this@InvitationActivity) + ", " + AppManager.quiz.getComplains().replace("___ENTER___", " ").take(50) + "...", "utf-8")
        var actualImageUrl = URLEncoder.encode(Constants.PREVIEW_IMAGE_URL, "utf-8")
        // The st, sd and si parameters carry the encoded title, subtitle and image URL.
        var shareLink = "https://invite.example/?link=" + actualLink + "&ibi=com.evvara.terramedicum&isi=APP_STORE_ID&apn=com.evvara.terramedicum&st=" + actualTitle + "&sd=" + actualSubtitle + "&si=" + actualImageUrl

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.simple_challange_subject))
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.simple_challange_text) + "\n" + shareLink)
        intent.type = "text/plain"
        // ACTION_SEND with type text/plain lets any app that accepts shared text handle it.
        startActivity(intent)
    }

    override fun onClick(view: View?) {
        when (view?.id){
            R.id.invitation_btn -> {
                openShareStandartApp()
            }
            R.id.back_arrow_invitation -> {
                super.onBackPressed()
            }
        }
    }
}
