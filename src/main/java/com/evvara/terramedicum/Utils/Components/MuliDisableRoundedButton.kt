/*
 * A Button whose init runs after the superclass has read the XML attributes, so the muli_regular
 * font and rounded_corners_inactive background replace any typeface or background set in the
 * layout.
 */
package com.evvara.terramedicum.Utils.Components

import android.util.AttributeSet
import android.widget.Button

import androidx.core.content.res.ResourcesCompat

import com.evvara.terramedicum.R

class MuliDisableRoundedButton @JvmOverloads constructor(context: android.content.Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : Button(
    context,
    attrs,
    defStyleAttr
) {
    init {
        typeface = ResourcesCompat.getFont(context, R.font.muli_regular)
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.rounded_corners_inactive, null)
    }
}
