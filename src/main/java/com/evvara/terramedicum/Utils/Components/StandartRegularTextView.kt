/*
 * TextView that sets an Open Sans typeface when built, keeping only whether the inherited typeface
 * was bold.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.evvara.terramedicum.R

class StandartRegularTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    TextView(context, attrs, defStyleAttr)
{
    init {
        // The superclass constructor has already applied the XML or style typeface, so its bold
        // flag picks the replacement.
        if (typeface.isBold)
        {
            typeface = ResourcesCompat.getFont(context, R.font.opensans_bold)
        }else
        {
            typeface = ResourcesCompat.getFont(context, R.font.opensans_regular)
        }
    }
}
