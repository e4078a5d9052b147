/*
 * A countdown that drives the quiz timer views held in AppManager's shared fields. On each tick it
 * rewrites the last "|" segment of the timer text as mm:ss and advances a progress bar. Once less
 * than a minute is left, the time turns red and a red bar replaces the normal one. When the timer
 * finishes, it shows a red 00:00 and a dialog that cannot be cancelled, and that dialog's Ok
 * button closes the game through the manager. milsinFuture holds the total duration in
 * milliseconds, and timerCountDown is a shared tick counter that every tick increments.
 */
package com.evvara.terramedicum

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.view.View
import androidx.core.text.HtmlCompat
import kotlin.jvm.internal.Ref

class GamingTimer(
    private val manager: AppManager,
    private val milsinFuture: Ref.IntRef,
    private val timerCountDown: Ref.IntRef,
    private val currContex: Context,
    millisInFuture:Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Example: 125400 ms left gives 125 s, which is 2 minutes and 5 seconds, shown as "02:05".
        val stMillisUntilFinished = millisUntilFinished/1000
        val timeLeftMinutes: Long = stMillisUntilFinished/60
        val timeLeftSeconds: Long = stMillisUntilFinished%60
        var timeLeftSecondsStr = timeLeftSeconds.toString()
        var timeLeftMinutesStr = timeLeftMinutes.toString()
        // Pads single digits so the time always has two-digit fields, for example 7 becomes "07".
        if(timeLeftSeconds<10) timeLeftSecondsStr = "0${timeLeftSecondsStr}"
        if(timeLeftMinutes<10) timeLeftMinutesStr = "0${timeLeftMinutesStr}"

        if (AppManager.gamingTimerText!=null) {
            try {
                // Keep every part before the last "|" and replace the last part with the remaining time
                var textParts = AppManager.gamingTimerText?.text?.split("|")
                var outText = ""
                // For "Q3 | 01:10" the parts are "Q3 " and " 01:10", and outText becomes "Q3 | ".
                // Text with no "|" gives an empty prefix, so the time replaces all of it.
                if (textParts!!.size>1) {
                    textParts = textParts.toMutableList()
                    textParts?.removeAt(textParts.size-1)
                    outText = "${textParts.joinToString("|")}| "
                }
                // Zero whole minutes means fewer than 60 seconds remain, and this switches on the
                // red styling.
                if (timeLeftMinutes<=0) {
                    AppManager.gamingTimerText?.text = HtmlCompat.fromHtml("${outText}<font color='#ea0a0b'>${timeLeftMinutesStr}:${timeLeftSecondsStr}</font>",HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else AppManager.gamingTimerText?.text = "${outText}${timeLeftMinutesStr}:${timeLeftSecondsStr}"

                 if (timeLeftMinutes<=0) {
                     // Progress is 100 divided by the total seconds, times the tick count, and the
                     // count is post-incremented. Example: for 120000 ms, each count adds about
                     // 0.83, so a count of 60 gives 50.
                     AppManager.gamingProgeressbarRed?.progress = (100 / (milsinFuture.element.toFloat() / 1000) * timerCountDown.element++).toInt()
                     AppManager.gamingProgeressbarRed?.visibility = View.VISIBLE
                     AppManager.gamingProgeressbar?.visibility = View.GONE
                 } else AppManager.gamingProgeressbar?.progress = (100 / (milsinFuture.element.toFloat() / 1000) * timerCountDown.element++).toInt()
            }
            catch (ex:Exception)
            {
            }
        }
    }

    override fun onFinish() {
        try {
            if (AppManager.gamingTimerText!=null) {
                // Fills the red bar because no time remains.
                AppManager.gamingProgeressbarRed?.progress=100
                var textParts = AppManager.gamingTimerText?.text?.split("|")
                var outText = ""
                if (textParts!!.size>1) {
                    textParts = textParts.toMutableList()
                    textParts?.removeAt(textParts.size-1)
                    outText = "${textParts.joinToString("|")}| "
                }
                AppManager.gamingTimerText?.text = HtmlCompat.fromHtml("${outText}<font color='#ea0a0b'>00:00</font>",HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            val dialogClickListener =
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> manager.closeGame()
                    }
                }
            // The dialog is built on the timer's stored context, which is asserted non-null, while
            // its strings come from currContex.
            AlertDialog.Builder(AppManager.gamingTimerContext!!)
                .setTitle(currContex.getString(R.string.quiz_is_fail))
                .setCancelable(false)
                .setMessage(currContex.getString(R.string.sorry_you_out_of_time))
                .setNegativeButton("Ok", dialogClickListener).show()
        }
        catch (ex:Exception)
        {
            // If the final display or the dialog fails, the game is closed directly.
            manager.closeGame()
        }
    }
}
