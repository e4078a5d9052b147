/*
 * A TextView that sets its typeface to the font_awesome_solid font resource in init, which runs
 * for each of its three constructors.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.evvara.terramedicum.R

class AwesomeTextView : TextView {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.font_awesome_solid)
    }


    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
