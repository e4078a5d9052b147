/*
 * Inflates the dr_lex_preview_info layout into itself as a vertical LinearLayout and adds no other
 * behavior.
 */
package com.evvara.terramedicum.DrLex.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.evvara.terramedicum.R

class DrLexRiskPreviewInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Holds the constructing context; nothing else here reads it.
     */
    lateinit var currContext: Context
    init {
        this.currContext = context
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.dr_lex_preview_info,this,true)
        orientation = VERTICAL
    }
}
