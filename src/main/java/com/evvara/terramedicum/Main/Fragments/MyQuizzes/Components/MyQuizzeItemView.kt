/*
 * Renders one quiz entry as a list row. setInfo binds a MyQuizzItem and fills in the image,
 * difficulty, time, title and diagnosis. It loads the complaints text into a WebView as styled
 * HTML with bulleted lines. Text longer than 150 characters is cut, and onClick toggles between
 * the cut and full versions. Taps on the row or the WebView tint the row and report the stored
 * position to the attached myQuizzeslItemEdit.
 */
package com.evvara.terramedicum.Main.Fragments.MyQuizzes.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evvara.terramedicum.Models.MyQuizzItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

class MyQuizzeItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs), View.OnClickListener {

    /**
     * Bound in setInfo, which is also where the click listeners that read it are attached.
     */
    lateinit var currItem: MyQuizzItem
    private var currFragment: myQuizzeslItemEdit? = null
    /**
     * Position passed to onItemClicked; stays -1 until setInfo runs.
     */
    var currPosition: Int = -1
    /**
     * Text state: 0 when the complaints fit in 150 characters and no toggle is shown, 1 while the
     * cut version is shown, -1 while the full version is shown.
     */
    private var showMore = 0

    lateinit var currContext: Context

    init {

        currContext = context

        LayoutInflater.from(context).inflate(R.layout.my_quizzes_item, this, true)
        orientation = LinearLayout.VERTICAL
    }

    fun getCurrFragment(): myQuizzeslItemEdit? {
        return currFragment
    }

    fun setCurrFragment(currFragment: myQuizzeslItemEdit?) {
        this.currFragment = currFragment
    }

    fun getShowMore(): Int {
        return showMore
    }

    fun setShowMore(showMore: Int) {
        this.showMore = showMore
    }

    override fun onClick(view: View?){
        when(view?.id){
            R.id.my_quizzes_item_root -> {
                val rootView: ConstraintLayout = findViewById<ConstraintLayout>(R.id.my_quizzes_item_root)
                // Tints the row to mark it selected, then reports the position; the WebView touch
                // listener in setInfo repeats these same steps.
                rootView.background = ContextCompat.getDrawable(currContext, R.drawable.rounded_corners_editbox_blue_soft)
                currFragment?.onItemClicked(currPosition)
            }
            R.id.my_quizz_item_show_more -> {
                // From 1 it shows the full text and offers show less; from any other value it cuts
                // the text back to 150 characters.
                if (showMore == 1) {
                    showMore = -1
                    findViewById<MuliRegularTextView>(R.id.my_quizz_item_show_more).text = context.getString(R.string.show_less)
                    showText(currItem.quiz?.getComplains(true)!!.replace("___ENTER___", "@"))
                } else{
                    showMore = 1
                    findViewById<MuliRegularTextView>(R.id.my_quizz_item_show_more).text = context.getString(R.string.show_more)
                    var bodyText = currItem.quiz?.getComplains(true)!!.replace("___ENTER___", "@")
                    // Markers already count as one @ each, so 149 characters plus one marker make
                    // 150 and the text is kept whole.
                    if(bodyText.length > 150) {
                        bodyText = bodyText.substring(0,150) + "..."
                    }
                    showText(bodyText.replace("___ENTER___", "@"))
                }
            }
        }
    }

    fun setInfo(item: MyQuizzItem, position: Int, fragment: myQuizzeslItemEdit? = null) {
        currItem = item
        currPosition = position
        currFragment = fragment


        // Every !! in this method throws if the item has no quiz.
        findViewById<ImageView>(R.id.my_quiz_patient_img).setImageResource(item.quiz?.getQuizImage(true)!!)
        var level = context.getString(R.string.difficulty_level) + context.getString(R.string.separator) + " "
        // A known level appends its localized name; any other value, or null, leaves only the
        // label and separator.
        when (item.quiz?.difficultyLevel?.toLowerCase()) {
            "very easy" -> level += currContext.getString(R.string.channel_very_easy)
            "very hard" -> level += currContext.getString(R.string.channel_very_hard)
            "medium" -> level += currContext.getString(R.string.channel_medium)
            "easy" -> level += currContext.getString(R.string.channel_easy)
            "hard" -> level += currContext.getString(R.string.channel_hard)
        }
        findViewById<StandartRegularTextView>(R.id.my_quizz_item_level_text).text = level
        findViewById<MuliRegularTextView>(R.id.my_quizz_item_time_txt).text = item.quiz?.time
        findViewById<MuliRegularTextView>(R.id.my_quizz_item_description_text).text = item.quiz?.getTitleText(context)
        var bodyText = item.quiz?.getComplains(true)!!
        // Each marker is shortened to @ so the 150-character check counts it as one character. A
        // 200-character result is cut to its first 150 plus "..." and sets showMore to 1.
        bodyText = bodyText.replace("___ENTER___", "@")
        if(bodyText.length > 150) {
            showMore = 1
            bodyText = bodyText.substring(0,150) + "..."
        }
        showText(bodyText)
        findViewById<MuliRegularTextView>(R.id.my_quizz_item_diagnose_text).text = item.diagnose

        val rootView: ConstraintLayout = findViewById<ConstraintLayout>(R.id.my_quizzes_item_root)
        rootView.setOnClickListener(this)

        // The WebView receives its own touches, so ACTION_UP repeats the row's selection and
        // callback here.
        findViewById<WebView>(R.id.my_quizz_item_complaints_text).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    val rootView: ConstraintLayout = this@MyQuizzeItemView.findViewById<ConstraintLayout>(R.id.my_quizzes_item_root)
                    rootView.background = ContextCompat.getDrawable(currContext, R.drawable.rounded_corners_editbox_blue_soft)
                    currFragment?.onItemClicked(currPosition)
                }
                // Returning false leaves the event unconsumed, so the WebView still handles it.
                return false
            }
        })

        // The label is made visible and clickable only when the text was cut; otherwise it keeps
        // the visibility set in the layout.
        if(showMore != 0) {
            findViewById<MuliRegularTextView>(R.id.my_quizz_item_show_more).visibility = View.VISIBLE
            findViewById<MuliRegularTextView>(R.id.my_quizz_item_show_more).setOnClickListener(this)
        }
    }

    fun showText(_bodyStr: String) {
        // @ is turned back into ___ENTER___ so the split below can find where each bulleted line
        // starts.
        var bodyStr = _bodyStr.replace("@", "___ENTER___")
        // Each section heading from resources is wrapped in bold black font tags wherever it
        // appears.
        bodyStr = bodyStr.replace(context.getString(R.string.complaints_and_symptoms), "<font color='#000000'><b>" + context.getString(R.string.complaints_and_symptoms) + "</b></font>")
        bodyStr = bodyStr.replace(context.getString(R.string.medical_signs_and_observations), "<font color='#000000'><b>" + context.getString(R.string.medical_signs_and_observations) + "</b></font>")
        bodyStr = bodyStr.replace(context.getString(R.string.previous_medical_history), "<font color='#000000'><b>" + context.getString(R.string.previous_medical_history) + "</b></font>")
        bodyStr = bodyStr.replace(context.getString(R.string.family_medical_history), "<font color='#000000'><b>" + context.getString(R.string.family_medical_history) + "</b></font>")
        bodyStr = bodyStr.replace(context.getString(R.string.social_history_and_other_findings), "<font color='#000000'><b>" + context.getString(R.string.social_history_and_other_findings) + "</b></font>")

        // Every part after a ___ENTER___ marker becomes a bulleted line
        var lines = bodyStr.split("___ENTER___")
        // Text before the first marker is kept without a bullet.
        bodyStr = lines[0]
        var body = bodyStr
        for (i in 1..lines.size-1){
            body += "<div style='display:flex'><span>&nbsp;&#8226;&nbsp;&nbsp;&nbsp;</span><span >"
            var str = lines.get(i)
            // If a part holds <br><br>, the bullet closes before it, so the break and what follows
            // sit outside the bulleted line. For example, x<br><br>y gives a bullet for x followed
            // by <br><br>y.
            if(str.indexOf("<br><br>") != -1) {
                var body1 = str.substring(0, str.indexOf("<br><br>")) + "</span></div>"
                var body2 = str.substring(str.indexOf("<br><br>"), str.length)
                str = body1 + body2
            }
            else str += "</span></div>"
            body += str
        }
        body = "<div style='font-size: 15px; font-family: opensans_regular;line-height:1.4'>"+body+"</div>"
        body = "<html><style type='text/css'>@font-face { font-family: opensans_regular; src: url('fonts/opensans_regular.ttf'); } body div {font-family: opensans_regular;}</style><body ><p >$body</p> </body></html>"

        findViewById<WebView>(R.id.my_quizz_item_complaints_text).loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null)
        findViewById<WebView>(R.id.my_quizz_item_complaints_text).getSettings().setTextZoom(80)
    }
}
