/*
 * Compound view that inflates layout_dr_lex_short_view into itself at construction and adds no
 * other behavior.
 */
package com.evvara.terramedicum.Quiz.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.evvara.terramedicum.R

class DrLexShortInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {


    init {
        LayoutInflater.from(context).inflate(R.layout.layout_dr_lex_short_view, this, true)
    }
}
