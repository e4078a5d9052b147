// Stand-in for NineGridImageView (com.jaeger.ninegridimageview.NineGridImageView): a ViewGroup, used from XML,
// that lays out up to maxSize images in a grid (1 image: one cell of singleImgSize px if set; 2 or 4: two
// columns; else three) with views from its adapter, which fills each one (onDisplayImage). Clicking an image
// calls the adapter's onItemImageClick with its index and the whole list. When the list is longer than maxSize,
// the last cell gets a label that the adapter fills through onMoreViewInfo with the number left out.
package com.jaeger.ninegridimageview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * Lays out one image view per item, up to maxSize, in a grid of cells with a fixed 4dp gap, and
 * places a label for the left-over count over the last cell. This stub reads no XML attributes
 * from attrs, unlike the library's view, which takes its gap, single-image size, maximum count and
 * show style from its styleable attributes; here these come only from the setters and fixed
 * defaults.
 */
class NineGridImageView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private var adapter: NineGridImageViewAdapter<T>? = null
    private var images: List<T> = emptyList()
    private val imageViews = mutableListOf<ImageView>()
    private var moreView: TextView? = null
    private var singleImgSize = 0
    private var maxSize = 9
    private val gap = (4 * resources.displayMetrics.density).toInt()

    private var columns = 0
    private var rows = 0
    private var cellSize = 0

    fun setAdapter(adapter: NineGridImageViewAdapter<T>?) {
        this.adapter = adapter
        rebuild()
    }

    fun setImagesData(list: List<T>?) {
        images = list ?: emptyList()
        rebuild()
    }

    fun setSingleImgSize(size: Int) {
        singleImgSize = size
        requestLayout()
    }

    fun setMaxSize(size: Int) {
        maxSize = size
        rebuild()
    }

    private fun rebuild() {
        removeAllViews()
        imageViews.clear()
        moreView = null
        val adapter = adapter ?: return
        val shown = minOf(images.size, maxSize)
        for (i in 0 until shown) {
            val imageView = adapter.generateImageView(context)
            imageView.setOnClickListener { onImageClick(i) }
            addView(imageView)
            imageViews.add(imageView)
            adapter.onDisplayImage(context, imageView, images[i])
        }
        if (images.size > shown && shown > 0) {
            val label = TextView(context)
            label.gravity = Gravity.CENTER
            label.setTextColor(Color.WHITE)
            label.setBackgroundColor(0x66000000)
            label.setOnClickListener { onImageClick(shown - 1) }
            addView(label)
            moreView = label
            adapter.onMoreViewInfo(label, images, images.size - shown)
        }
        requestLayout()
        invalidate()
    }

    private fun onImageClick(index: Int) {
        val adapter = adapter ?: return
        adapter.onItemImageClick(context, imageViews[index], index, images)
        adapter.onItemImageClick(context, index, images)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = imageViews.size
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val width = if (mode == MeasureSpec.UNSPECIFIED) resources.displayMetrics.widthPixels else MeasureSpec.getSize(widthMeasureSpec)
        val inner = maxOf(0, width - paddingLeft - paddingRight)
        columns = when (count) { 0 -> 0; 1 -> 1; 2, 4 -> 2; else -> 3 }
        rows = if (columns == 0) 0 else (count + columns - 1) / columns
        cellSize = if (count == 1 && singleImgSize > 0) minOf(singleImgSize, inner) else maxOf(0, (inner - 2 * gap) / 3)
        val spec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(spec, spec)
        val height = if (rows == 0) 0 else rows * cellSize + (rows - 1) * gap
        setMeasuredDimension(width, resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        imageViews.forEachIndexed { i, view -> placeCell(view, i) }
        moreView?.let { placeCell(it, imageViews.size - 1) }
    }

    private fun placeCell(view: View, index: Int) {
        if (columns == 0) return
        val left = paddingLeft + (index % columns) * (cellSize + gap)
        val top = paddingTop + (index / columns) * (cellSize + gap)
        view.layout(left, top, left + cellSize, top + cellSize)
    }
}
