/*
 * Shows the terms screen, turns two fixed character ranges of the body text into black clickable
 * links to the terms and privacy URLs, and sends the user on from there. onCreate registers this
 * activity as the click listener for the agree button and the underlined existing-user text, and
 * onClick picks the next screen by view id. Agreeing writes the terms flag through
 * AppManager.prefs, opens account creation and finishes this activity. The existing-user path
 * opens account recovery and leaves this screen on the back stack.
 */
package com.evvara.terramedicum.TermsConditions

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import androidx.core.text.HtmlCompat
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.Account.CreateNewAccountActivity
import com.evvara.terramedicum.Main.Fragments.Account.RecoverAccountActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.Constants

class TermsConditionsActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_conditions)

        // The safe cast gives null if the view is not a Button, and then no listener is attached.
        val agreeBtn = findViewById(R.id.agree_btn) as? Button
        agreeBtn?.setOnClickListener(this)
        // This cast is unchecked, so it throws ClassCastException if the view is not a
        // MuliRegularTextView.
        val existingUser = findViewById(R.id.existing_user_question_text1) as MuliRegularTextView
        existingUser.setOnClickListener(this)
        existingUser.text = HtmlCompat.fromHtml("<u>" + getString(R.string.existing_user) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        val spannableString = SpannableString(getString(R.string.terms_conditions_body))
        // Character ranges of the "terms" and "privacy" links inside the body text
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                // If getInstance returns null, the safe call makes the tap do nothing.
                AppManager.getInstance()?.goToLink(Constants.TERMS_CONDITIONS_URL)
            }
        }, 58, 74, 0)
        // The offsets are fixed numbers, so they only line up with the link words while the string
        // resource keeps its current wording. If the text were shorter than 142 characters,
        // setSpan would throw IndexOutOfBoundsException.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#000000")), 58, 74, 0)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                AppManager.getInstance()?.goToLink(Constants.PRIVACY_POLICY_URL)
            }
        }, 128, 142, 0)
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#000000")), 128, 142, 0)
        val textView = findViewById(R.id.term_cnd_body) as StandartRegularTextView
        textView.setText(spannableString)
        // ClickableSpan receives taps only when the TextView has LinkMovementMethod set.
        textView.setMovementMethod(LinkMovementMethod.getInstance())
    }

    fun executeRecoverAcountActivity() {
        val intent = Intent(this@TermsConditionsActivity, RecoverAccountActivity::class.java)
        startActivity(intent)
    }

    fun executeTermsActivity() {
        AppManager.prefs.setTermsConditions(false)
        val intent = Intent(this, CreateNewAccountActivity::class.java)
        startActivity(intent)
        // Finishing takes this screen off the back stack, so Back from account creation does not
        // return here.
        finish()
    }

    override fun onClick(v: View?) {
        // A null view matches no branch and is ignored.
        when (v?.id) {
            R.id.agree_btn -> executeTermsActivity()
            R.id.existing_user_question_text1 -> executeRecoverAcountActivity()
        }
    }
}
