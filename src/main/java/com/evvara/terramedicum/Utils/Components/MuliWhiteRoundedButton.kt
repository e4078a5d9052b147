/*
 * A Button that sets the muli_regular font and rounded_corners_editbox_blue background after the
 * superclass has applied the XML attributes, so a typeface or background from the layout is
 * replaced.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

import androidx.core.content.res.ResourcesCompat

import com.evvara.terramedicum.R

class MuliWhiteRoundedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : Button(
    context,
    attrs,
    defStyleAttr
) {
    init {
        typeface = ResourcesCompat.getFont(context, R.font.muli_regular)
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.rounded_corners_editbox_blue, null)
    }
}
