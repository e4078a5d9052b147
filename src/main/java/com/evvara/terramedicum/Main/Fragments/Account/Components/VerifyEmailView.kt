/*
 * A vertical LinearLayout that inflates an email verification form with an OTP input, a submit
 * button and a send-code control that has a two-minute cooldown. setEmail stores the modes, shows
 * the address in the message and starts the cooldown. When the OTP is complete, the code goes into
 * finalCode, the keyboard is hidden, and in "standart" mode verifyEmail runs at once; in other
 * modes it waits for a submit click. verifyEmail either posts the code to "verify_email" or passes
 * it straight to the hosting context, which the code casts to Activity and to EmailVerified.
 */
package com.evvara.terramedicum.Main.Fragments.Account.Components

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.mukesh.OnOtpCompletionListener
import com.mukesh.OtpView
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONException
import org.json.JSONObject

class VerifyEmailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), View.OnClickListener {

    lateinit var submitButtton: Button
    lateinit var sendCodeButtton: ConstraintLayout
    lateinit var currContext: Context
    /**
     * Holds the last completed OTP. It is cleared after a failed verification, and verifyEmail
     * ignores it unless it is longer than 3 characters.
     */
    var finalCode = "";
    /**
     * Set to true by startSendMailTimer and back to false in onFinish. While it is true, taps on
     * the send-code control do nothing.
     */
    var timerInProgress = false;
    private var sendMailTimer: CountDownTimer? = null;

    /**
     * "standart" verifies as soon as the OTP is complete and hides submit. "standart_btn" verifies
     * on submit. Any other value skips the server call.
     */
    var currMode = "";
    /**
     * Sent as the "mode" field of the send_code_to_email request.
     */
    var currValidateMode = "";

    /**
     * Implemented by the hosting context. It receives the code after server success, or directly
     * in modes that skip the server.
     */
    interface EmailVerified {
        fun EmailVerifiedListner(code: String)
    }

    init {
        currContext = context;

        LayoutInflater.from(context).inflate(R.layout.verify_email_view, this, true)

        this.orientation = VERTICAL;

        submitButtton = findViewById(R.id.verify_email_submit)
        sendCodeButtton = findViewById(R.id.verify_email_send_a_code_cnt)

        submitButtton.setOnClickListener(this);
        sendCodeButtton.setOnClickListener(this);

        findViewById<OtpView>(R.id.verify_input_number_view).setOtpCompletionListener(OnOtpCompletionListener { otp ->
            try {
                finalCode = otp.toString();

                var view = (currContext as Activity).currentFocus ?: throw java.lang.NullPointerException();
                if (view == null) {
                    view = View(currContext as Activity)
                }
                val imm = currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)

                if(currMode == "standart") {
                    verifyEmail();
                }else{
                    // In modes other than "standart", the submit button turns blue once a full
                    // code has been entered.
                    submitButtton.background = ContextCompat.getDrawable(currContext, R.drawable.rounded_corners_blue)
                }
            } catch (e: Exception) {

            }
        })
    }

    /**
     * Shows the countdown text, greys out the send-code control and cancels any earlier timer, so
     * only one countdown updates the text at a time.
     */
    fun startSendMailTimer(){
        timerInProgress = true;

        val ctxr = currContext;
        val mTextField = findViewById<StandartRegularTextView>(R.id.send_email_code_timer_string)
        val btnSendMail = findViewById<ConstraintLayout>(R.id.verify_email_send_a_code_cnt)

        mTextField.visibility = View.VISIBLE;
        btnSendMail.background = ContextCompat.getDrawable(ctxr, R.drawable.rounded_corners_inactive)
        sendMailTimer?.cancel();
        // 120000 ms total with 1000 ms ticks, which gives a two-minute countdown.
        sendMailTimer = object : CountDownTimer(120000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: millisUntilFinished 65000 gives totalSeconds 65, minutes 1 and seconds
                // 5, shown as "01:05".
                val totalSeconds = millisUntilFinished / 1000;
                val minutes = totalSeconds / 60;
                val seconds = totalSeconds % 60;

                // Shown as mm:ss with zero padding
                var mins = minutes.toString();
                mins = if(minutes < 10) { "0" + mins }else mins;
                var secs = seconds.toString();
                secs = if(seconds < 10) { "0" + secs }else secs;


                mTextField.text = "$mins:$secs";

            }

            // Restores the blue send-code control and hides the countdown, which makes a new
            // request possible.
            override fun onFinish() {
                mTextField.visibility = View.GONE;
                btnSendMail.background = ContextCompat.getDrawable(ctxr, R.drawable.rounded_corners_blue)
                mTextField.text = "00:00"
                timerInProgress = false;
            }
        }.start()
    }

    /**
     * Starts the cooldown immediately, so the send-code control stays inactive for the first two
     * minutes after the view is set up.
     */
    fun setEmail(email : String, mode : String = "standart", validateMode : String = ""){
        currMode = mode;
        currValidateMode = validateMode;

        if(mode == "standart"){
            findViewById<Button>(R.id.verify_email_submit).visibility = View.GONE;
        }

        // The address is wrapped in a font tag, and FROM_HTML_MODE_LEGACY renders it in blue
        // between the two message strings.
        val email1 = currContext.getString(R.string.email_verify_message1) + "<font color='#007BFF'> $email </font>" + currContext.getString(R.string.email_verify_message2);
        findViewById<MuliRegularTextView>(R.id.verify_email_title_1).setText(HtmlCompat.fromHtml(email1, HtmlCompat.FROM_HTML_MODE_LEGACY));
        startSendMailTimer();
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.verify_email_send_a_code_cnt -> {
                // A request is only built when no cooldown is running. The cooldown restarts
                // inside the post callback, not when the request is sent.
                if(!timerInProgress) {
                    var request: JSONObject = JSONObject();
                    request.put("email", AppManager.prefs.profileMail);
                    request.put("mode", currValidateMode);

                    var header: JSONObject = JSONObject();
                    header.put("return_error", "1");

                    // Passes the id of the first child of the activity's content view, along with
                    // a header that sets return_error to "1".
                    AppManager.apiController.post("send_code_to_email", currContext, (context as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0).id, request, header) {
                        startSendMailTimer();
                    };
                }
            }
            R.id.verify_email_submit -> {
                verifyEmail();
            }
        }
    }

    @Throws(JSONException::class)
    fun verifyEmail(){
        // Codes of 3 or fewer characters are ignored. For example, "123" does nothing, while
        // "1234" goes on to verification.
        if(finalCode.length > 3){
            if(currMode == "standart" || currMode == "standart_btn") {
                var request: JSONObject = JSONObject();
                request.put("email", AppManager.prefs.profileMail);
                request.put("user_email_validation_token", finalCode)

                var header: JSONObject = JSONObject();
                header.put("return_error", "1");

                AppManager.apiController.post("verify_email", currContext, (context as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0).id, request, header) {
                    // A response with errorCode shows the failure text, marks the email as
                    // unverified, and clears both the OTP input and finalCode so the user must
                    // enter the code again.
                    if (it?.has("errorCode")!!) {
                        findViewById<MuliRegularTextView>(R.id.verify_email_wrong_text).text = currContext.getString(R.string.email_validation_fail)
                        findViewById<MuliRegularTextView>(R.id.verify_email_wrong_text).visibility = View.VISIBLE;

                        AppManager.prefs.profileMailVerified = false;
                        findViewById<OtpView>(R.id.verify_input_number_view).setText("");
                        finalCode = "";
                    }else{
                        // On success the message turns blue, the verified flag is stored, and the
                        // code is handed to the host's listener.
                        findViewById<MuliRegularTextView>(R.id.verify_email_wrong_text).setTextColor(Color.parseColor("#007BFF"))
                        findViewById<MuliRegularTextView>(R.id.verify_email_wrong_text).text = currContext.getString(R.string.email_validation_pass)
                        findViewById<MuliRegularTextView>(R.id.verify_email_wrong_text).visibility = View.VISIBLE;

                        AppManager.prefs.profileMailVerified = true;
                        (currContext as EmailVerified)?.EmailVerifiedListner(finalCode)
                    }
                }
            }else{
                (currContext as EmailVerified)?.EmailVerifiedListner(finalCode)
            }
        }
    }
}
