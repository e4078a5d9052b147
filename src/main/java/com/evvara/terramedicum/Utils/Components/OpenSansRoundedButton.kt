/*
 * A Button that sets the opensans_regular font and rounded_corners_blue background after the
 * superclass reads the XML attributes, so any typeface or background from the layout is
 * overridden.
 */
package com.evvara.terramedicum.Utils.Components

import android.util.AttributeSet
import android.widget.Button

import androidx.core.content.res.ResourcesCompat

import com.evvara.terramedicum.R

class OpenSansRoundedButton @JvmOverloads constructor(context: android.content.Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : Button(
    context,
    attrs,
    defStyleAttr
) {
    init {
        typeface = ResourcesCompat.getFont(context, R.font.opensans_regular)
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.rounded_corners_blue, null)
    }
}
