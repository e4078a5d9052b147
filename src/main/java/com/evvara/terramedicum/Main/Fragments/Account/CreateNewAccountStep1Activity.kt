/*
 * Collects a full name and email for the first account-creation step, saves them in
 * AppManager.prefs and opens step 2. Text watchers on both fields call onButtonsStateChange, which
 * sets countinueClickable and the continue button's drawable from isEmialExist, the field contents
 * and the stored verified flag. The verify button posts the stored email to "send_code_to_email";
 * on success it shows VerifyEmailView, whose EmailVerifiedListner callback opens step 2 once a
 * name is present. The email watcher must set isEmialExist before it calls onButtonsStateChange,
 * which reads it.
 */
package com.evvara.terramedicum.Main.Fragments.Account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import com.mukesh.OtpView
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Account.Components.VerifyEmailView
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import org.json.JSONObject

class CreateNewAccountStep1Activity: BaseActivity(), View.OnClickListener,
    VerifyEmailView.EmailVerified {

    /**
     * Set only by the email watcher: true while the typed text passes AppManager.isEmailValid.
     * onButtonsStateChange reads it to choose between the verify path and the plain continue path.
     */
    var isEmialExist = false
    /**
     * Gates the continue button, and onClick ignores taps while it is false. Only
     * onButtonsStateChange writes it, so it reflects the fields as of the last text change or
     * failed send.
     */
    var countinueClickable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_account_step1)

        val profile_edit_continue_btn = findViewById(R.id.profile_edit_continue_btn) as Button
        profile_edit_continue_btn.setOnClickListener(this)

        val profile_edit_verify_email_btn = findViewById(R.id.profile_edit_verify_email_btn) as Button
        profile_edit_verify_email_btn.setOnClickListener(this)

        val profile_edit_back_arrow = findViewById(R.id.profile_edit_back_arrow) as ImageView
        profile_edit_back_arrow.setOnClickListener(this)

        val existing_user_question = findViewById(R.id.existing_user_question_text1) as MuliRegularTextView
        existing_user_question.setOnClickListener(this)
        val text = "<u>" + getString(R.string.existing_user) + "</u>"
        existing_user_question.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // On focus, waits 100 ms and then posts to the scroll view, so the OTP view's top is read
        // later than the focus event itself. It scrolls to that top plus 100dp; for example, a top
        // of 600 px at density 2 gives scrollTo(0, 800).
        val verify_input_number_view = findViewById(R.id.verify_input_number_view) as OtpView
        verify_input_number_view.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                Handler().postDelayed({
                   val scrollView = findViewById(R.id.mail_verifiy_cnt) as NestedScrollView
                   scrollView.post(Runnable { // Scroll down
                       val otpViewTop =
                           (findViewById(R.id.verify_input_number_view) as OtpView).getTop()
                       val yPoints = otpViewTop + AppManager.instance!!.convertDpToPixel(100F, this)!!.toInt()
                       scrollView.scrollTo(0, yPoints)
                   })
               }, 100)
            }
        }

        val profile_edit_body = findViewById(R.id.profile_edit_full_name_body) as TextView
        // Name edits only recompute the button state; unlike email edits, they leave prefs
        // untouched.
        profile_edit_body.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onButtonsStateChange()
            }
        })

        val profile_edit_body_email = findViewById(R.id.profile_edit_email_body) as TextView
        profile_edit_body_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each email edit hides the verification panel, so a new code has to be requested
            // through the verify button.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (findViewById(R.id.verify_email_full_body) as VerifyEmailView).visibility = View.GONE
                val emial = findViewById(R.id.profile_edit_email_body) as EditText?
                val email = emial?.text.toString()
                // Any text differing from the stored mail clears the verified flag. Only valid
                // addresses overwrite profileMail, so partial input such as "ann@" leaves the
                // stored address as it was.
                if (email != AppManager.prefs.profileMail) {
                    AppManager.prefs.profileMailVerified = false
                }
                if (AppManager.instance?.isEmailValid(email) == true) {
                    AppManager.prefs.profileMail = email
                    isEmialExist = true
                    onButtonsStateChange()
                } else {
                    isEmialExist = false
                    onButtonsStateChange()
                }
            }
        })
    }

    /**
     * The received code is not used here. Step 2 opens whenever the name field is non-empty,
     * without consulting countinueClickable.
     */
    override fun EmailVerifiedListner(code: String) {
        val fullName = findViewById(R.id.profile_edit_full_name_body) as EditText?
        if (fullName?.text.toString().count() > 0) {
            openNextStep();
        }
    }

    fun executeRecoverAcountActivity() {
        val intent = Intent(this, RecoverAccountActivity::class.java)
        startActivity(intent)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.profile_edit_continue_btn -> {
                if (countinueClickable) {
                    openNextStep()
                }
            }
            R.id.profile_edit_back_arrow -> {
                super.onBackPressed();
            }
            R.id.profile_edit_verify_email_btn -> {
                sendCodeToMail()
            }
            R.id.existing_user_question_text1 -> {
                executeRecoverAcountActivity()
            }
        }
    }

    fun openNextStep() {
        // Saves the raw field text to prefs, even if it failed validation. The assignment below
        // replaces this activity's own intent property before step 2 is started.
        val email = findViewById(R.id.profile_edit_email_body) as EditText?
        AppManager.prefs.profileMail = email?.text.toString()
        val fullName = findViewById(R.id.profile_edit_full_name_body) as EditText?
        AppManager.prefs.profileFullName = fullName?.text.toString()
        intent = Intent(this, CreateNewAccountStep2Activity::class.java)
        startActivity(intent)
    }

    /**
     * Sends prefs.profileMail, which is the last valid address typed and not necessarily the
     * field's current text. The window token is captured now, so the callback can hide the
     * keyboard later.
     */
    fun sendCodeToMail() {
        val params = JSONObject()
        params.put("email", AppManager.prefs.profileMail)
        // Without a focused view, fall back to a detached one
        var focusedView: View? = currentFocus
        if (focusedView == null) {
            focusedView = View(this)
        }
        val windowToken: IBinder? = focusedView.windowToken
        val extras = JSONObject()
        extras.put("return_error", "1")

        val input_error_lbl = findViewById(R.id.account_wrong_emial_msg) as StandartRegularTextView
        // Clears any earlier error before the new request, so a failed send shows only its own
        // message.
        input_error_lbl.visibility = View.GONE

        AppManager.apiController.post("send_code_to_email", this, R.id.profile_edit_root_step1, params, extras) { json: JSONObject? ->
            if (json!!.has("errorCode")) {
                var text = getString(R.string.email_error_exist_db_msg)
                // Splits the red message around the address so the address renders blue. For
                // example, "X __EMAIL__ Y" becomes red "X ", blue address, red " Y" once it is
                // wrapped in the outer font tag.
                text = text.replace("__EMAIL__", "</font><font color='#007BFF'>" + AppManager.prefs.profileMail + "</font><font color='#ea0a0b'>")
                val formatted_text = "<font color='#ea0a0b'>" + text + "</font>"
                input_error_lbl.text = HtmlCompat.fromHtml(formatted_text, HtmlCompat.FROM_HTML_MODE_LEGACY)

                input_error_lbl.visibility = View.VISIBLE
                // Recomputes the button state after a failure; the verify button stays visible
                // because the panel is still hidden.
                onButtonsStateChange()
                return@post
            }

            (findViewById(R.id.profile_edit_verify_email_btn) as Button).visibility = View.GONE
            (findViewById(R.id.verify_email_full_body) as VerifyEmailView).visibility = View.VISIBLE

            // On success, the keyboard is hidden and focus moves to the root layout, away from the
            // fields. The panel then receives the stored address.
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)

            (findViewById(R.id.profile_edit_root_step1) as ConstraintLayout).requestFocus()
            (findViewById(R.id.verify_email_full_body) as VerifyEmailView).setEmail(AppManager.prefs.profileMail!!)
        }
    }

    fun onButtonsStateChange() {
        // Starts from false, so each path below has to enable continue explicitly.
        countinueClickable = false
        val email = (findViewById(R.id.profile_edit_email_body) as EditText?)?.text.toString()
        val name = (findViewById(R.id.profile_edit_full_name_body) as EditText?)?.text.toString()

        // With a valid email, continue stays inactive here and can only be enabled by the
        // verified-flag check at the end.
        if (isEmialExist) {
            // The verify button reappears only while the panel is hidden, so it stays hidden after
            // a successful send until the email is edited.
            if ((findViewById(R.id.verify_email_full_body) as VerifyEmailView).visibility == View.GONE) {
                (findViewById(R.id.profile_edit_verify_email_btn) as Button).visibility = View.VISIBLE
            }

            (findViewById(R.id.profile_edit_continue_btn) as Button).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_inactive)
        } else {
            (findViewById(R.id.profile_edit_verify_email_btn) as Button).visibility = View.GONE
            (findViewById(R.id.verify_email_full_body) as VerifyEmailView).visibility = View.GONE
            // With an invalid email, continue is active only when the email field is empty and a
            // name is given. For example, email "" with name "Ann" makes the button blue and
            // clickable, while email "ann@" with name "Ann" leaves it inactive.
            if (email.count() == 0 && name.count() > 0) {
                (findViewById(R.id.profile_edit_continue_btn) as Button).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue)
                countinueClickable = true
            } else {
                (findViewById(R.id.profile_edit_continue_btn) as Button).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_inactive)
                countinueClickable = false
            }
        }

        // This runs after both branches and overrides them: a verified mail stored in prefs
        // enables continue whenever a name is present; the flag is cleared when the email changes.
        if (AppManager.prefs.profileMailVerified == true && name.count() > 0) {
            (findViewById(R.id.profile_edit_continue_btn) as Button).background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_blue)
            countinueClickable = true
        }
    }

}
