/*
 * Builds one sub-factor row with its own inflated layout. addFactor shows the answer-data panel
 * only when totalMax is nonzero. It styles the badge gray when isNormal is 1 and red otherwise,
 * and writes the answer or a fallback text.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R

import kotlinx.android.synthetic.main.layout_quiz_sub_factor.view.*

class QuizSubFactorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    // Inflation attaches the layout's views to this view so the synthetic ids resolve.
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_quiz_sub_factor, this, true)
        orientation = VERTICAL
    }

    fun addFactor(factor: FactorTerm) {
        val answerData = factor.answerData
        if (answerData != null) {
            if (answerData.totalMax != 0) {
                curr_sub_factor_answer_data_cpnt.visibility = View.VISIBLE
                curr_sub_factor_answer_data_cpnt.setData(answerData)
            }
        }
        name_id.text = factor.text
        if (factor.isNormal == 1) {
            sub_value_id.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_gray)
            sub_value_id.setTextColor(ContextCompat.getColor(context, R.color.negativeValueTextColor))
        } else {
            sub_value_id.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_red)
            sub_value_id.setTextColor(ContextCompat.getColor(context, R.color.positiveValueTextColor))
        }
        // An empty answer shows the literal "Normal" rather than a string resource; a numeric
        // answer is shown as is.
        if (factor.answer.count() > 0) {
            sub_value_id.text = factor.answer
        } else {
            sub_value_id.text = "Normal"
        }
    }
}
