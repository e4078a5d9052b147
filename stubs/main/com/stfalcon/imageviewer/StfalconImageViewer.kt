// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer.StfalconImageViewer): a full-screen image viewer.
// Builder(context, images, loader).show() opens a Dialog holding one ImageView on the background colour; the
// loader fills it with the image at the start position (clamped to the list). A tap shows the next image, if
// any; back closes the viewer. Tests find it with ShadowDialog.getLatestDialog().
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.stfalcon.imageviewer.loader.ImageLoader

class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val imageView = ImageView(builder.context)
    private val dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar)
    private var position = 0

    @Suppress("DEPRECATION")
    private fun open() {
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setOnClickListener { if (position + 1 < builder.images.size) showImage(position + 1) }
        val root = FrameLayout(builder.context)
        root.setBackgroundColor(builder.backgroundColor)
        root.addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setContentView(root)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (builder.hiddenStatusBar) dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (builder.images.isNotEmpty()) showImage(builder.startPosition.coerceIn(0, builder.images.size - 1))
        dialog.show()
    }

    private fun showImage(index: Int) {
        position = index
        imageView.setImageDrawable(null)
        builder.imageLoader.loadImage(imageView, builder.images[index])
    }

    class Builder<T>(
        internal val context: Context,
        internal val images: List<T>,
        internal val imageLoader: ImageLoader<T>
    ) {
        internal var startPosition = 0
        internal var backgroundColor = Color.BLACK
        internal var hiddenStatusBar = true

        fun withStartPosition(position: Int): Builder<T> = apply { startPosition = position }

        fun withBackgroundColor(color: Int): Builder<T> = apply { backgroundColor = color }

        fun withHiddenStatusBar(value: Boolean): Builder<T> = apply { hiddenStatusBar = value }

        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).also { it.open() }
    }
}
