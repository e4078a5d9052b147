/*
 * A TextView that keeps the inflated weight but swaps the family: a bold typeface, such as one
 * from textStyle in XML, becomes opensans_bold, and anything else becomes opensans_regular.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.evvara.terramedicum.R

class MuliRegularTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {
    init {
        typeface = if (typeface.isBold) ResourcesCompat.getFont(
            context,
            R.font.opensans_bold
        ) else ResourcesCompat.getFont(context, R.font.opensans_regular)
    }
}
