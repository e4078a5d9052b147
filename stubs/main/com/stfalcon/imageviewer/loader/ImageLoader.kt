// Stand-in for StfalconImageViewer's ImageLoader (com.stfalcon.imageviewer.loader.ImageLoader): the caller's way
// to put one image into the viewer's ImageView.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
