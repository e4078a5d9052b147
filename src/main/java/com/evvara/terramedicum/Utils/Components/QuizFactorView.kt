/*
 * Builds one quiz result row for a factor term. The init block inflates the row layout, and
 * addFactor then fills its children: the name, an optional answer-data panel, a value badge, the
 * price and a specificity note. Title factors stop early, so only the title text is shown. For
 * other factors, tapping the row fills and shows a popup from the host activity that lists the
 * forced factors. Factors of type "4" that have sub factors get one QuizSubFactorView per sub
 * factor, and calling addFactor again appends another set of them.
 */
package com.evvara.terramedicum.Utils.Components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R

import example.javatpoint.com.kotlincustomlistview.CheckedFactorsListAdapter

import kotlinx.android.synthetic.main.layout_quiz_factor.view.*

class QuizFactorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    // Inflating with attachToRoot true makes the layout's views children of this LinearLayout, so
    // the synthetic ids used in addFactor resolve against them.
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_quiz_factor, this, true)
        orientation = VERTICAL
    }

    // The answer-data panel is shown and filled only when totalMax is nonzero; otherwise it keeps
    // whatever visibility the layout gives it.
    fun addFactor(factor: FactorTerm) {
        name_id.text = factor.text
        val answerData = factor.answerData
        if (answerData != null) {
            if (answerData.totalMax != 0) {
                container_id.curr_factor_answer_data_cpnt.visibility = View.VISIBLE
                container_id.curr_factor_answer_data_cpnt.setData(answerData)
            }
        }

        // A title row hides every content child and shows only the title text, returning before
        // any click listener, badge, price or specificity note is set.
        if (factor.isTitle) {
            container_id.background = null
            container_id.name_id.visibility = View.GONE
            container_id.val_price_cont.visibility = View.GONE
            container_id.specificity_info_cnt.visibility = View.GONE
            container_id.curr_factor_answer_data_cpnt.visibility = View.GONE
            container_id.view2.visibility = View.GONE
            container_id.sub_factors_cnt.visibility = View.GONE
            container_id.sub_factors_cnt.visibility = View.GONE
            container_id.curr_factor_title.text = factor.title
            container_id.curr_factor_title.visibility = View.VISIBLE
            return
        }

        // The context must be an AppCompatActivity or this cast throws. The popup is looked up in
        // the activity's whole view tree, and if it is not there the row gets no click listener.
        val orderSubsView = (context as AppCompatActivity).findViewById<View>(R.id.order_factors_list)
        if (orderSubsView != null) {
            container_id.setOnClickListener {
                // A tap does nothing when the factor has no forced factors; otherwise the popup is
                // shown and then filled.
                if (factor.forcedFactors.count() > 0) {
                    /* Setuping main elements*/
                    orderSubsView.visibility = View.VISIBLE
                    val popup_cost: MuliRegularTextView? = orderSubsView.findViewById<MuliRegularTextView>(R.id.popup_cost_name)
                    val popup_order_name = orderSubsView.findViewById<StandartRegularTextView>(R.id.popup_order_name)
                    val popup_subs_list_view = orderSubsView.findViewById<ListView>(R.id.popup_factors_list)
                    /* Setting Linsteners */
                    val popup_back_cnt = orderSubsView.findViewById<RelativeLayout>(R.id.popup_factors_background_cnt)
                    // The backdrop, the close icon and the confirm button only hide the popup;
                    // confirming performs no other action here.
                    popup_back_cnt.setOnClickListener {
                        orderSubsView.visibility = View.GONE
                    }
                    val popup_close = orderSubsView.findViewById<ImageView>(R.id.popup_cancel_factors_list)
                    popup_close.setOnClickListener {
                        orderSubsView.visibility = View.GONE
                    }
                    val popup_confirm_order_btn = orderSubsView.findViewById<Button>(R.id.popup_factors_list_confirm_order_btn)
                    popup_confirm_order_btn.setOnClickListener {
                        orderSubsView.visibility = View.GONE
                    }
                    /* Setup the values */
                    if (factor.price > 0) {
                        popup_cost?.visibility = View.VISIBLE
                        popup_cost?.text = context.getString(R.string.total_cost) + factor.price
                    } else {
                        popup_cost?.visibility = View.GONE
                    }

                    popup_order_name.text = factor.text
                    // A new adapter over the forced factors is built on every tap, so the list
                    // reflects the factor's current list each time it opens.
                    val subsAdapter = CheckedFactorsListAdapter(context as Activity, factor.forcedFactors)
                    popup_subs_list_view!!.adapter = subsAdapter
                }
            }
        }


        // For type "4" with sub factors, the value badge is hidden, the divider and container are
        // shown, and each sub factor becomes a full-width QuizSubFactorView appended in list
        // order.
        if (factor.type == "4") {
            if (factor.getFactors().size > 0) {
                value_id.visibility = View.GONE
                container_id.view2.visibility = View.VISIBLE
                container_id.sub_factors_cnt.visibility = View.VISIBLE
                for (subFactor in factor.getFactors()) {
                    val subFactorView = QuizSubFactorView(context)
                    subFactorView.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    subFactorView.addFactor(subFactor)
                    sub_factors_cnt.addView(subFactorView)
                }
            } else {
                // Without sub factors, the badge uses the gray style and shows the answer only if
                // it is non-empty and not an integer. For example, "Elevated" is shown as is,
                // while "3" or an empty answer shows the normal string.
                price_id.visibility = View.GONE
                value_id.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_gray)
                value_id.setTextColor(ContextCompat.getColor(context, R.color.negativeValueTextColor))
                if (factor.answer.count() > 0 && factor.answer.toIntOrNull() == null) {
                    value_id.text = factor.answer
                } else {
                    value_id.text = context.getString(R.string.normal)
                }
            }
        } else {
            // For other types, isNormal equal to 1 selects the gray style and any other value
            // selects the red style; the answer text is shown unchanged.
            value_id.visibility = View.VISIBLE
            if (factor.isNormal == 1) {
                value_id.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_gray)
                value_id.setTextColor(ContextCompat.getColor(context, R.color.negativeValueTextColor))
            } else {
                value_id.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_red)
                value_id.setTextColor(ContextCompat.getColor(context, R.color.positiveValueTextColor))
            }
            value_id.text = factor.answer
        }
        // This runs after the type branch, so a positive price makes price_id visible again even
        // where the type "4" branch hid it.
        if (factor.price > 0) {
            price_id.visibility = View.VISIBLE
            price_id.text = "$" + AppManager.instance?.roundOffDecimal(factor.price)
        } else {
            price_id.visibility = View.GONE
        }

        // The title is lowercased, so "High" and "high" both match. An unrecognised title yields
        // empty text, but the container is still made visible. Each label is wrapped in a font
        // colour (bold for high) and parsed in legacy HTML mode.
        if (factor.specificityTitle.count() > 0) {
            val infoText: String
            val specificityTitle = factor.specificityTitle.toLowerCase()
            when (specificityTitle) {
                "medium" -> infoText = "<font color='#FF1515'>" + context.getString(R.string.medium) + "</font> " + context.getString(R.string.predictive_value)
                "low" -> infoText = "<font color='#FE8888'>" + context.getString(R.string.low) + "</font> " + context.getString(R.string.predictive_value)
                "high" -> infoText = "<font color='#FF0000'><b>" + context.getString(R.string.high) + "</b></font> " + context.getString(R.string.predictive_value)
                else -> infoText = ""
            }
            container_id.specificity_info_cnt.text = HtmlCompat.fromHtml(infoText, HtmlCompat.FROM_HTML_MODE_LEGACY)
            container_id.specificity_info_cnt.visibility = View.VISIBLE
        }
    }
}
