/*
 * A TextView whose init block sets its typeface to the font_awesome_regular font resource, so it
 * runs after whichever constructor is used, from code or from XML inflation.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.evvara.terramedicum.R

class AwesomeRegularTextView : TextView {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.font_awesome_regular)
    }
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
