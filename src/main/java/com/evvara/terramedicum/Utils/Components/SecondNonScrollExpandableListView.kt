package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.widget.ExpandableListView

/**
 * The same full-height ExpandableListView as NonScrollExpandableListView, for the lists inside
 * a row of another list (the opinion rows).
 */
class SecondNonScrollExpandableListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ExpandableListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest AT_MOST height a spec can hold, so the list measures all rows.
        val heightSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
