/*
 * Shows one quiz factor's result as two disabled MultiSlider bars with text labels beneath them:
 * one bar marks the norm range with two thumbs, and the other marks the measured value. setData
 * fills both bars and all labels from a FactorAnswerDataItem. It then posts a short delayed task
 * that moves each label's start margin so the label sits under its thumb, and that colours the
 * value label. setData looks its children up by id, so it relies on the layout that init inflates.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.FactorAnswerDataItem
import com.evvara.terramedicum.R

import io.apptik.widget.MultiSlider

class QuizFactorAnswerDataView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        // The layout is attached to this view, so every id that setData looks up is present from
        // construction on.
        LayoutInflater.from(context).inflate(
                R.layout.layout_quiz_factor_answer_data, this, true)

        orientation = LinearLayout.VERTICAL;
    }

    /**
     * Needs a non-null factor whose totalMin, totalMax, normMinNum, normMaxNum, normMaxTitle and
     * valNum are all set, because each of them is read with !!.
     */
    fun setData(factor: FactorAnswerDataItem?) {
        var multiSlider = findViewById<MultiSlider>(R.id.range_slider5)
        var multiSliderVal = findViewById<MultiSlider>(R.id.range_sliderval)

        // Both bars are display-only, so the user cannot drag their thumbs.
        multiSlider.setEnabled(false)
        multiSliderVal.setEnabled(false)
        multiSlider.setMin(factor!!.totalMin!!)
        multiSlider.setMax(factor!!.totalMax!!)
        var thumb = multiSlider.getThumb(0)
        var thumb2 = multiSlider.getThumb(1)
        thumb2.value = factor.normMaxNum!!
        thumb.value = factor.normMinNum!!
        // A norm of 0 to 0 counts as no norm, so both thumbs of the range bar are removed.
        if (factor.normMaxNum == factor.normMinNum && factor.normMinNum == 0) {
            multiSlider.clearThumbs()
        }

        var viewTo = findViewById<StandartRegularTextView>(R.id.slider_text_to)
        var viewFrom= findViewById<StandartRegularTextView>(R.id.slider_text_from)
        var viewValue = findViewById<StandartRegularTextView>(R.id.slider_text_value)

        var viewPar = findViewById<StandartRegularTextView>(R.id.slider_value_type_text)
        viewPar.text = factor.type
        viewFrom.text =  factor.normMinStr

        // An empty normMaxTitle clears the upper label and hides the upper thumb, which leaves
        // only the lower bound shown.
        if(factor.normMaxTitle!!.length > 0) {
            viewTo.text = factor.normMaxStr!!
        } else {
            viewTo.text = ""
            thumb2.isInvisibleThumb = true
        }

        viewValue.text = factor.valStr
        multiSliderVal.setMin(factor.totalMin!!)
        multiSliderVal.setMax(factor.totalMax!!)
        multiSliderVal.getThumb(0).value = factor.valNum!!
        // Place the labels under their thumbs once the sliders have been measured
        Handler().postDelayed(Runnable {
            // The upper label is hidden whenever the two bounds are equal, for example a norm of 5
            // to 5.
            if(factor == null || factor.normMaxNum != factor.normMinNum) {
                var thumb2 = multiSlider.getThumb(1)
                var layoutParams = viewTo.layoutParams as ConstraintLayout.LayoutParams
                // The thumb sits at (value-min)/(max-min) of the slider width, e.g. width 600 px,
                // value 40, min 0, max 100 gives x = 240. Subtracting half the label width centres
                // the label on that point.
                var x = (multiSlider.measuredWidth.toFloat() * ((thumb2.value - multiSlider.min).toFloat() /(multiSlider.max - multiSlider.min))).toInt()
                var marginLeft = (x - viewTo.measuredWidth / 2 - AppManager.instance!!.convertDpToPixel(0f, context).toInt())
                layoutParams.marginStart = marginLeft
                viewTo.layoutParams = layoutParams
                viewTo.requestLayout()
            } else {
                viewTo.visibility = View.GONE
            }


            // The lower label is hidden only when both bounds are 0, the same no-norm case as
            // above. A norm of 5 to 5 therefore keeps its lower label but drops the upper one.
            if(factor == null || factor.normMaxNum != factor.normMinNum || factor.normMinNum != 0) {
                var thumb = multiSlider.getThumb(0)
                var layoutParams = viewFrom.layoutParams as ConstraintLayout.LayoutParams
                var x = (multiSlider.measuredWidth.toFloat() * ((thumb.value - multiSlider.min).toFloat() /(multiSlider.max - multiSlider.min))).toInt()
                var marginLeft = (x - viewFrom.measuredWidth / 2 - AppManager.instance!!.convertDpToPixel(0f, context).toInt())
                layoutParams.marginStart = marginLeft
                viewFrom.layoutParams = layoutParams
                viewFrom.requestLayout()
            } else {
                viewFrom.visibility = View.GONE
            }

            var thumb3 = multiSliderVal.getThumb(0)
            var layoutParams3 = viewValue.layoutParams as ConstraintLayout.LayoutParams
            // This uses the norm slider's width, min and max for the value thumb, since both sliders
            // get the same totalMin and totalMax.
            var x3 = (multiSlider.measuredWidth.toFloat() * ((thumb3.value - multiSlider.min).toFloat() /(multiSlider.max - multiSlider.min))).toInt()
            var marginLeft3 = (x3 - viewValue.measuredWidth / 2 - AppManager.instance!!.convertDpToPixel(0f, context).toInt()).toInt()
            layoutParams3.marginStart = marginLeft3
            viewValue.layoutParams = layoutParams3
            viewValue.requestLayout()

            // The value is red when it lies outside the norm, for example 25 against 10 to 20. It
            // is also red when there is no 0 to 0 norm to compare against, even for a value of 0.
            // Otherwise it is green, for example 15 against 10 to 20.
            if(factor!!.valNum!! > factor.normMaxNum!! || factor.valNum!! < factor.normMinNum!!) {
                viewValue.setTextColor(Color.parseColor("#ea0a0b"))
            } else if(factor.normMaxNum == factor.normMinNum && factor.normMinNum == 0) {
                viewValue.setTextColor(Color.parseColor("#ea0a0b"))
            } else {
                viewValue.setTextColor(Color.parseColor("#5a7c49"))
            }
        }, 5)
    }
}
