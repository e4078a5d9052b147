/*
 * A TextView that sets the opensans_regular font after construction, replacing any typeface from
 * XML, including a bold textStyle.
 */
package com.evvara.terramedicum.Utils.Components

import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.evvara.terramedicum.R

class OpenSansRegularTextView @JvmOverloads constructor(context: android.content.Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(
    context,
    attrs,
    defStyleAttr
) {
    init {
        typeface = ResourcesCompat.getFont(context, R.font.opensans_regular)
    }
}
