/*
 * Draws a ring-shaped progress indicator: a full background circle with an arc over it that starts
 * at the top and sweeps clockwise in proportion to progress. onSizeChanged works out the centre,
 * radius and arc bounds from the view size, and onDraw uses them. Before a size is set, these
 * values are still zero, so the circle is drawn at the origin with no radius.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircleProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {
    private val backgroundPaint: Paint
    private val progressPaint: Paint
    /**
     * Treated as a fraction of a full turn: 0 draws no arc and 1 draws a full ring. Setting it
     * calls invalidate so the view redraws.
     */
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * JvmName keeps this function from clashing on the JVM with the property's own setProgress
     * setter.
     */
    @JvmName("setProgressAccessor")
    fun setProgress(value: Float) {
        progress = value
    }

    private var centerX:Float = 0f
    private var centerY:Float = 0f
    private var radius:Float = 0f
    private val oval = RectF()
    var backgroundWidth = 15f // default background width
    var progressWidth = 15f // default progress width

    init {
        backgroundPaint = Paint().apply {
            color = Color.parseColor("#F0F4F7") // default background color
            style = Paint.Style.STROKE
            strokeWidth = backgroundWidth
            isAntiAlias = true
        }

        progressPaint = Paint().apply {
            color  = Color.parseColor("#50E69B") // default progress color
            style = Paint.Style.STROKE
            strokeWidth = progressWidth
            isAntiAlias = true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        centerX = w / 2f
        centerY = h / 2f
        // The radius is inset by the stroke width so the stroke stays inside the view: for w=200,
        // centerX=100 and radius=85, so the arc box runs from 15 to 185.
        radius = centerX - progressWidth

        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)

        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * In Canvas angles, 270 degrees is the top of the circle, and the sweep is 360 times progress,
     * so progress 0.25 gives a 90-degree clockwise arc that ends at the right side.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw background
        canvas?.drawCircle(centerX, centerY, radius, backgroundPaint)

        // Draw progress
        canvas?.drawArc(oval, 270f, 360f * progress, false, progressPaint)
    }
}
