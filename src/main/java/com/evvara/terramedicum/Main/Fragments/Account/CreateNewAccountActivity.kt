/*
 * Presents an account entry screen with three choices: start account creation, skip ahead to
 * patient generation, or recover an existing account. The activity registers itself as the click
 * listener for all three views, and onClick routes each tap by view id to the matching screen.
 * Only the skip path adds task-clearing flags.
 */
package com.evvara.terramedicum.Main.Fragments.Account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.text.HtmlCompat
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class CreateNewAccountActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_account)

        findViewById<Button>(R.id.account_create_new_aone).setOnClickListener(this)
        findViewById<MuliRegularTextView>(R.id.not_now_vtn).setOnClickListener(this)

        findViewById<MuliRegularTextView>(R.id.existing_user_question_text1).setOnClickListener(this)
        // Wrapping the text in u tags and parsing it as HTML shows it underlined, like a link.
        findViewById<MuliRegularTextView>(R.id.existing_user_question_text1).text = HtmlCompat.fromHtml("<u>${getString(R.string.existing_user)}</u>", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    override fun onClick(v: View?) {
        // A null view or an id not listed here falls through without doing anything.
        when (v?.id) {
            R.id.account_create_new_aone -> {
                intent = Intent(this, CreateNewAccountStep1Activity::class.java)
                startActivity(intent)
            }
            R.id.not_now_vtn -> {
                // This path sets NEW_TASK and CLEAR_TOP, unlike the create path, but the activity
                // does not call finish() afterwards.
                intent = Intent(this, GeneratingPatientActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            R.id.existing_user_question_text1 -> executeRecoverAcountActivity()
        }

    }

    /**
     * The recovery screen is started with no flags, so this screen stays below it on the back
     * stack.
     */
    fun executeRecoverAcountActivity() {
        startActivity(Intent(this, RecoverAccountActivity::class.java))
    }
}
