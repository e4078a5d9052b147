/*
 * Button that sets its typeface to the muli_regular font when built, overriding any typeface from
 * XML or a style.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import androidx.core.content.res.ResourcesCompat
import com.evvara.terramedicum.R

class StandartRegularButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) :
    Button(context, attrs, defStyleAttr) {
    init {
        typeface = ResourcesCompat.getFont(context, R.font.muli_regular)
    }
}
