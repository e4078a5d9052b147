/*
 * Runs account recovery by email. A valid typed address is saved to prefs.profileMail and unlocks
 * the continue button, which asks the server to mail a code to that address. If the send succeeds,
 * the keyboard is hidden and a VerifyEmailView takes over. When the view reports a code through
 * EmailVerifiedListner, the code goes to restore_profile, the returned profile fields are copied
 * into AppManager and its prefs, and the all-set screen opens. The countinueClickable flag is set
 * by the text watcher and cleared by a failed send, and onClick checks it; profileMail carries the
 * address from one step to the next.
 */
package com.evvara.terramedicum.Main.Fragments.Account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import com.mukesh.OtpView
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.Account.Components.VerifyEmailView
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import org.json.JSONException
import org.json.JSONObject

class RecoverAccountActivity : BaseActivity(), View.OnClickListener, VerifyEmailView.EmailVerified {
    /**
     * Gates the continue button. It is true only while the latest text passed isEmailValid and no
     * send has failed since. The button itself is never disabled: onClick checks this flag and
     * does nothing while it is false.
     */
    var countinueClickable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_account)

        val continueButton = findViewById<Button>(R.id.account_recover_continue_btn)
        continueButton.setOnClickListener(this@RecoverAccountActivity)

        val backArrow = findViewById<ImageView>(R.id.account_recover_back_arrow)
        backArrow.setOnClickListener(this@RecoverAccountActivity)

        val backText = findViewById<MuliRegularTextView>(R.id.account_recover_back_text)
        backText.setOnClickListener(this@RecoverAccountActivity)

        // Scroll the code input into view shortly after it gains focus
        findViewById<OtpView>(R.id.verify_input_number_view).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Waits 100 ms, then queues the scroll on the scroll view itself, so the
                    // input's top is read at that later moment and not at focus time.
                    Handler().postDelayed({
                        val mNestedScrollView =
                            findViewById<NestedScrollView>(R.id.account_recover_nested_scroll)
                        mNestedScrollView.post(Runnable {
                            // Extra offset in dp. It is converted to pixels by
                            // AppManager.convertDpToPixel and added to the input's top, so the
                            // scroll lands that far below the input's top edge.
                            val param = 100
                            mNestedScrollView.scrollTo(
                                0,
                                findViewById<OtpView>(R.id.verify_input_number_view).top + AppManager.instance!!
                                    .convertDpToPixel(param.toFloat(), this@RecoverAccountActivity)
                                    .toInt()
                            )
                        })
                    }, 100)
                }
            }

        val mailText = findViewById<TextView>(R.id.account_recover_email_body)
        val mEditText = mailText
        mEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Reads the same field again by id as an EditText instead of using s, so it sees
                // the full current text.
                var text = findViewById<EditText>(R.id.account_recover_email_body)?.text.toString()
                // Validity is checked on every keystroke. A valid address is saved at once and
                // turns the button blue. An invalid one greys the button and closes the gate, but
                // leaves the last valid address in prefs.
                if (AppManager.instance?.isEmailValid(text) == true) {
                    AppManager.prefs.profileMail = text
                    findViewById<Button>(R.id.account_recover_continue_btn).background =
                        ContextCompat.getDrawable(
                            this@RecoverAccountActivity,
                            R.drawable.rounded_corners_blue
                        )
                    countinueClickable = true
                } else {
                    findViewById<Button>(R.id.account_recover_continue_btn).background =
                        ContextCompat.getDrawable(
                            this@RecoverAccountActivity,
                            R.drawable.rounded_corners_inactive
                        )
                    countinueClickable = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Assigning to intent replaces the activity's own intent through setIntent, so getIntent
     * returns this new intent afterwards.
     */
    fun openAllSetAndDone() {
        intent = Intent(this, AccountAllSetAndDoneActivity::class.java)
        intent.putExtra("mode", "recover")
        startActivity(intent)
    }

    /**
     * Receives the code the user entered and posts email, the code as user_email_validation_token,
     * and push_id to restore_profile. return_error=1 travels in the separate params object, and
     * the callback handles both outcomes.
     */
    override fun EmailVerifiedListner(code: String) {
        var verificationObj = JSONObject()
        verificationObj.put("email", AppManager.prefs.profileMail)
        verificationObj.put("user_email_validation_token", code)

        var params = JSONObject()
        params.put("return_error", "1");
        verificationObj.put("push_id", AppManager.fToken)
        AppManager.apiController.post(
            "restore_profile",
            this,
            R.id.account_recover_root,
            verificationObj,
            params
        ) { response ->
            var json = response
            // Any errorCode key counts as a rejected code. The message is shown, the code input is
            // emptied for another try, and the mail is marked unverified; the screen stays open.
            if (json!!.has("errorCode")) {
                findViewById<MuliRegularTextView>(R.id.verify_email_wrong_text).setText(getString(R.string.email_validation_fail))
                findViewById<MuliRegularTextView>(R.id.verify_email_wrong_text).visibility =
                    View.VISIBLE
                findViewById<OtpView>(R.id.verify_input_number_view).setText("")
                AppManager.prefs.profileMailVerified = false
            } else {
                // A response with neither errorCode nor user_id changes no prefs and opens
                // nothing.
                if (json.has("user_id")) {
                    // The id key wins when present; otherwise user_id is used. For example,
                    // {"user_id":"7"} stores "7", while {"id":"9","user_id":"7"} stores "9".
                    AppManager.prefs.userId = json.optString("id", json.getString("user_id"))
                    AppManager.prefs.profileMailVerified = true
                    AppManager.prefs.userRegistered = true
                    // Each optional field is copied only when its key exists. A key of the wrong
                    // type throws JSONException, which stops copying the remaining fields.
                    // openAllSetAndDone still runs because it comes after the catch.
                    try {
                        if (json.has("token")) {
                            AppManager.prefs.token = json.getString("token")
                        }
                        if (json.has("level")) {
                            AppManager.prefs.userLevel = json.getInt("level");
                            // A level above 1 marks the first level complete. Level 1 or below
                            // leaves firstLevelComplete as it was and does not reset it to false.
                            if (AppManager.prefs.userLevel!! > 1) {
                                AppManager.prefs.firstLevelComplete = true
                            }
                        }
                        if (json.has("rank")) {
                            AppManager.prefs.profileRank = json.getString("rank");
                        }
                        if (json.has("percentile")) {
                            AppManager.prefs.profilePercentile = json.getString("percentile");
                        }
                        if (json.has("roles")) {
                            // Roles go into AppManager directly, not into prefs.
                            AppManager.userRoles = json.getJSONArray("roles");
                        }
                        if (json.has("fullName")) {
                            AppManager.prefs.profileFullName = json.getString("fullName");
                        }
                        if (json.has("country")) {
                            AppManager.prefs.profileCountry = json.getString("country");
                        }
                        if (json.has("main_achievement")) {
                            var mainAch = json.getJSONObject("main_achievement");
                            if (mainAch.has("code")) {
                                AppManager.prefs.profileMainAchievementCode =
                                    mainAch.getString("code");
                            }
                            if (mainAch.has("img_code")) {
                                AppManager.prefs.profileMainAchievementImgCode =
                                    mainAch.getString("img_code")
                            }
                        }
                        if (json.has("speciality")) {
                            AppManager.prefs.profileSpeciality = json.getString("speciality");
                        }
                        if (json.has("email")) {
                            AppManager.prefs.profileMail = json.getString("email");
                        }
                        if (json.has("region")) {
                            AppManager.prefs.profileRegion = json.getString("region");
                        }
                        if (json.has("city")) {
                            AppManager.prefs.profileCity = json.getString("city");
                        }
                        if (json.has("zipCode")) {
                            AppManager.prefs.profileZipCode = json.getString("zipCode");
                        }
                        // An empty is_professor_request string is ignored, so the previous value
                        // is kept.
                        if (json.has("is_professor_request") && json.getString("is_professor_request").length>0) {
                            AppManager.professorRequest =
                                json.getString("is_professor_request");
                        }
                        if (json.has("languages")) {
                            var languagesArray = json.getJSONArray("languages")
                            var languagesText = ""
                            // Joins each entry's text with ", ". For example,
                            // [{"text":"English"},{"text":"French"}] becomes "English, French". An
                            // empty array leaves the stored languages unchanged.
                            if (languagesArray.length() > 0) {
                                for (i in 0..languagesArray.length() - 1) {
                                    if (languagesText.length > 0)
                                        languagesText = "$languagesText, "
                                    languagesText = "$languagesText" + (languagesArray.get(i) as JSONObject).getString(
                                        "text"
                                    )
                                }
                                AppManager.prefs.profileLanguages = languagesText
                            }
                        }
                        if (json.has("university")) {
                            AppManager.prefs.profileUniversityOrMedicalSchool =
                                json.getString("university")
                        }
                        if (json.has("country_of_university")) {
                            AppManager.prefs.profileCountryOfUnivesity =
                                json.getString("country_of_university")
                        }

                    } catch (e: JSONException) {

                    }

                    openAllSetAndDone();
                }
            }

        }
    }


    /**
     * Both back controls act as the system back action. Continue sends the code only while the
     * gate is open.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.account_recover_back_arrow -> super.onBackPressed()
            R.id.account_recover_back_text -> super.onBackPressed()
            R.id.account_recover_continue_btn -> if (countinueClickable) sendCodeToMail()
        }
    }

    /**
     * Asks the server to mail a code to the stored address in restore mode. Any earlier error
     * message is hidden first, so a message shows only for this attempt's failure.
     */
    fun sendCodeToMail() {

        var codeRequestData = JSONObject();
        codeRequestData.put("email", AppManager.prefs.profileMail);
        codeRequestData.put("mode", "restore");
        var errorMsgInput = findViewById<StandartRegularTextView>(R.id.account_wrong_emial_msg)
        errorMsgInput.visibility = View.GONE

        var params = JSONObject();
        params.put("return_error", "1");
        AppManager.apiController.post(
            "send_code_to_email",
            this,
            R.id.account_recover_root,
            codeRequestData,
            params
        ) { response ->
            var codeRequestResponse = response
            if (codeRequestResponse!!.has("errorCode")) {
                // Builds a red message with the address in blue. The __EMAIL__ placeholder is
                // replaced by tags that close the red run, add the blue address, and reopen red.
                // So "No account for __EMAIL__ found" renders as red text, a blue address, then
                // red text.
                val initial =
                    "<font color='#ea0a0b'>" + getString(R.string.email_error_msg).replace(
                        "__EMAIL__",
                        "</font><font color='#007BFF'>" + AppManager.prefs.profileMail + "</font><font color='#ea0a0b'>"
                    ) + "</font>";
                errorMsgInput.text = HtmlCompat.fromHtml(initial, HtmlCompat.FROM_HTML_MODE_LEGACY);
                errorMsgInput.visibility = View.VISIBLE

                // A failed send resets the stored address, the gate and the field, so the user
                // must type an address again. Clearing the field also fires the text watcher,
                // which then checks the empty string.
                AppManager.prefs.profileMail = ""
                findViewById<Button>(R.id.account_recover_continue_btn).background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_corners_inactive)
                countinueClickable = false;
                findViewById<EditText>(R.id.account_recover_email_body).setText("");
            } else {
                try {
                    // hideSoftInputFromWindow needs a window token. When nothing has focus, a new
                    // unattached View is used instead, so the call always has a view to take the
                    // token from.
                    var view = currentFocus
                    if (null == view) {
                        view = View(this)
                    }
                    var imm =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)

                    // Continue is hidden for the rest of this screen and VerifyEmailView takes
                    // over. It gets the address plus "external" and "restore"; this activity
                    // implements VerifyEmailView.EmailVerified to receive the entered code.
                    findViewById<Button>(R.id.account_recover_continue_btn).visibility = View.GONE
                    findViewById<VerifyEmailView>(R.id.verify_email_full_body).visibility =
                        View.VISIBLE
                    findViewById<VerifyEmailView>(R.id.verify_email_full_body).setEmail(
                        AppManager.prefs.profileMail!!,
                        "external",
                        "restore"
                    )
                } catch (ex: Exception) {

                }

            }
        }
    }
}
