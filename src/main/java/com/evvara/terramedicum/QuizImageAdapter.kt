/*
 * Fills a nine-cell image grid with Poster items. Each cell loads the poster URL through Picasso,
 * with a placeholder and a circular transform. Tapping a cell opens a full-screen viewer at that
 * position.
 */
package com.evvara.terramedicum

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import com.jaeger.ninegridimageview.NineGridImageViewAdapter
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import com.evvara.terramedicum.Models.Poster
import unnamed.CircleTransform

class QuizImageAdapter(private val hostContext: Context): NineGridImageViewAdapter<Poster>(){
    override fun onDisplayImage(context: Context?, imageView: ImageView?, t: Poster?) {
        Picasso.get().load(t?.url).placeholder(R.drawable.img_placeholder).
                transform(CircleTransform(hostContext)).
                into(imageView)
    }

    override fun generateImageView(context: Context): ImageView {
        return super.generateImageView(context)

    }

    override fun onItemImageClick(context: Context?, imageView: ImageView?, index: Int, list: MutableList<Poster>?) {
        val imageLoader = ImageLoader<Poster> { view, image ->
            Picasso.get().load(image.url).into(view)
        }
        // The viewer shows AppManager.quiz.images rather than the tapped list. The index therefore
        // has to match positions in that list.
        val imageViewerBuilder = StfalconImageViewer.Builder<Poster>(hostContext, AppManager.quiz.images, imageLoader)
        imageViewerBuilder.withStartPosition(index)
        // The colour is ARGB: black with alpha DD, so it is mostly opaque.
        imageViewerBuilder.withBackgroundColor(Color.parseColor("#DD000000"))
        imageViewerBuilder.withHiddenStatusBar(false)
        imageViewerBuilder.show()
    }
}
