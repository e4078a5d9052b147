// Stand-in for MultiSlider (io.apptik.widget.MultiSlider): a slider with several thumbs on a min..max scale, used
// from XML. The served 1.2 release has no getMax() nor clearThumbs(), which the app calls, so this replaces it.
// It starts with two thumbs, at min and at max; thumb values stay within min..max. It draws the track, the range
// between the first and last visible thumbs, and the visible thumbs; the app only shows values, so there is no
// dragging.
package io.apptik.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class MultiSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var minValue = 0
    private var maxValue = 100
    private val thumbs = mutableListOf(Thumb(), Thumb())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    init {
        thumbs[0].value = minValue
        thumbs[1].value = maxValue
    }

    inner class Thumb {
        var value = 0
            set(v) {
                field = v.coerceIn(minValue, maxValue)
                invalidate()
            }
        var isInvisibleThumb = false
            set(v) {
                field = v
                invalidate()
            }
    }

    val min: Int
        get() = minValue

    val max: Int
        get() = maxValue

    fun setMin(min: Int) {
        minValue = min
        if (maxValue < min) maxValue = min
        clampThumbs()
    }

    fun setMax(max: Int) {
        maxValue = max
        if (minValue > max) minValue = max
        clampThumbs()
    }

    fun getThumb(pos: Int): Thumb = thumbs[pos]

    fun clearThumbs() {
        thumbs.clear()
        invalidate()
    }

    private fun clampThumbs() {
        for (thumb in thumbs) thumb.value = thumb.value
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (24 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    private fun xOf(value: Int): Float {
        val left = paddingLeft.toFloat()
        val span = (width - paddingLeft - paddingRight).toFloat()
        val range = (maxValue - minValue).takeIf { it > 0 } ?: 1
        return left + span * (value - minValue) / range
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.strokeWidth = 2 * density
        paint.color = Color.LTGRAY
        canvas.drawLine(xOf(minValue), y, xOf(maxValue), y, paint)
        val visible = thumbs.filter { !it.isInvisibleThumb }
        if (visible.size > 1) {
            paint.color = if (isEnabled) Color.DKGRAY else Color.GRAY
            canvas.drawLine(xOf(visible.first().value), y, xOf(visible.last().value), y, paint)
        }
        for (thumb in visible) canvas.drawCircle(xOf(thumb.value), y, 6 * density, paint)
    }
}
