/*
 * Renders one patient factor as a vertical row: the init block attaches the inflated layout's
 * children, and addFactor fills the name, value and measure views from a Factor. The value's text
 * comes from the factor's type, answer and possible values. Its background and color come from
 * isNormal. Each call looks up and rewrites the same child views, so visibility or margins set by
 * an earlier call stay unless this call resets them.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.R

import org.json.JSONObject

class FactorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_patient_factor, this, true)
        orientation = LinearLayout.VERTICAL

    }

    fun addFactor(factor: Factor, mode:String = ""){

        val factorType = factor.type
        // Any mode other than "second_opinion" uses the standard name view. Second-opinion mode
        // makes the standard view INVISIBLE, so it keeps its space, and nothing here switches the
        // views back later.
        val nameView = if (mode == "second_opinion")
        {
            findViewById<StandartRegularTextView>(R.id.patient_factor_item_name_second_opinion).visibility = View.VISIBLE
            findViewById<StandartRegularTextView>(R.id.patient_factor_item_name).visibility = View.INVISIBLE
            findViewById<StandartRegularTextView>(R.id.patient_factor_item_name_second_opinion)
        }
        else
        {
            findViewById<StandartRegularTextView>(R.id.patient_factor_item_name)
        }

        nameView.text = factor.showText
        // This resets the value view on every call, so a GONE left by the order or dr_lex branches
        // of an earlier call does not carry over.
        findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).visibility = View.VISIBLE
        // Only isNormal equal to 1 gives the gray pill. Any other value, including 0, gives the
        // red one.
        if (factor.isNormal == 1) {
            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.rounded_corners_gray
                )
            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.negativeValueTextColor
                )
            )
        } else {
            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.rounded_corners_red
                )
            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.positiveValueTextColor
                )
            )
        }

        // Only a non-empty orderId other than "0" indents and recolors the name. At density 2, the
        // 18 dp start margin becomes 36 px.
        if (factor.orderId.isNotEmpty() && factor.orderId != "0") {
            setMarginsInDp(nameView, 18, 8, 4, 0)
            nameView.setTextColor(Color.parseColor("#605C6378"))
        }

        // For example, "5.2" and "mmol/L" show "5.2 mmol/L". This view is only ever made visible,
        // so an empty answerVal leaves what an earlier call showed.
        if (factor.answerVal.isNotEmpty()){
            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value_measure).visibility =
                View.VISIBLE
            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value_measure).text =
                factor.answerVal + " " + factor.unit
        }

        var changed = false

        // For order factors, a normal one shows a non-numeric answer as it is, or the positive
        // string when the answer is empty or an integer. An abnormal one hides the value.
        if (factorType == "order") {
            if (factor.isNormal == 1) {
                if (factor.answer.isNotEmpty() && factor.answer.toIntOrNull() == null) {
                    findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                        factor.answer
                } else {
                    findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                        context.getString(R.string.positive)
                }
            } else {
                findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).visibility =
                    View.GONE
            }
        } else {
                // "1" and "-1" map to the positive and negative strings only when there is no list
                // of possible values. With a list, the answer is matched as an id.
                if (factor.answer == "1" && factor.possibleValues.length() == 0) {
                        if (factor.answer.isNotEmpty() && factor.answer.toIntOrNull() == null) {
                            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                                factor.answer
                        } else {
                            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                                context.getString(R.string.positive)
                        }
                    }
                else if (factor.answer == "-1" && factor.possibleValues.length() == 0) {
                        if (factor.answer.isNotEmpty() && factor.answer.toIntOrNull() == null) {
                            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                                factor.answer
                        } else {
                            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                                context.getString(R.string.negative)
                        }
                    }
                else if (factor.possibleValues.length() > 0) {
                    // Show the label of the possible value whose id matches the answer
                    for (i in 0..factor.possibleValues.length() - 1) {
                        // Each entry must be a JSONObject with id and value strings, or the cast
                        // or getString throws. Answer "2" with an entry {id "2", value "Mild"}
                        // shows "Mild", while answer "5" matches nothing and falls back to "5".
                        if ((factor.possibleValues.get(i) as JSONObject).getString("id") == factor.answer) {
                            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                                (factor.possibleValues.get(i) as JSONObject).getString("value")
                            changed = true
                            break
                        }
                    }
                    if (!changed) {
                        findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                            factor.answer
                    }
                } else {
                        // Any other answer with no possible values, including an empty one, is
                        // shown verbatim.
                        findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text =
                            factor.answer
                    }
        }

        // This runs last, so dr_lex hides the value whatever was set above. It reads factor.mode,
        // not the mode parameter.
        if(factor.mode == "dr_lex")
            findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).visibility =
                View.GONE
    }

    /**
     * Converts dp to px with the exact density, rounded: at density 2.75, 18 dp becomes 50 px.
     */
    fun setMarginsInDp(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val scale = view.context.resources.displayMetrics.density
            val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
            // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 is
            // 4.5, which becomes 5 px.
            layoutParams.topMargin = (top * scale + 0.5f).toInt()
            layoutParams.marginStart = (left * scale + 0.5f).toInt()
            layoutParams.marginEnd = (right * scale + 0.5f).toInt()

            view.layoutParams = layoutParams
            view.requestLayout()
        }
    }

}
