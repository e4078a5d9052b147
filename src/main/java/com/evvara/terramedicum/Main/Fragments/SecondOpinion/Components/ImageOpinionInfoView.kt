/*
 * Fills an inflated vertical layout with one ImageOpinionItem: a caption joined from the names of
 * its data entries, an optional trailing add icon, and a picture loaded by URL. The constructor
 * only inflates the layout, so addInfo must be called to show any content. Pictures come from
 * AppManager.imagesCache when present; otherwise a worker thread downloads and decodes them,
 * stores them in that shared cache and hands the bitmap to the UI thread.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.ImageOpinionItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.Constants
import java.net.URL
import kotlin.concurrent.thread

class ImageOpinionInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    lateinit var currContext: Context

    init {
        currContext = context

        LayoutInflater.from(context).inflate(R.layout.patient_image_opinion_info, this, true)
        orientation = VERTICAL
    }

    fun addInfo(info: ImageOpinionItem, isEditable: Boolean = true) {
        var text = ""

        // For names A and B this builds "A, B"; the separator is added only once text is
        // non-empty, so an empty data list keeps the layout's own caption and colour.
        for (i in 0..info.data.size - 1) {
            if ( text.length > 0 ) { text += ", " }
            text += info.data[i].name
        }

        if ( text.length > 0 ) {
            findViewById<StandartRegularTextView>(R.id.image_opinion_text).setTextColor(Color.parseColor("#5C6378"))
            findViewById<StandartRegularTextView>(R.id.image_opinion_text).text = text
        }

        if ( isEditable ) {
            val imageSpan = ImageSpan(context, R.drawable.icon_add_small, 2)

            // The non-breaking space keeps the icon on the same line as the last word; the single
            // space after it is the character the ImageSpan draws over, and alignment 2 centres
            // the icon vertically.
            val txt = SpannableStringBuilder()
                .append(findViewById<StandartRegularTextView>(R.id.image_opinion_text).text)
                .append("\u00A0")
                .append(" ", imageSpan, 0)

            findViewById<StandartRegularTextView>(R.id.image_opinion_text).text = txt
        }

        val imageSource = findViewById<ImageView>(R.id.image_opinion_curr_item_image_source)
        var imageSrc = ""
        // An empty image path skips loading, leaving the ImageView as the layout defines it.
        if (info.image.length > 0)  {
            imageSrc = Constants.IMAGE_URL + info.image
        }
        try {
            if (imageSrc.length > 0) {
                if (AppManager.imagesCache?.containsKey(imageSrc)!!) {
                    val bmp = AppManager.imagesCache?.get(imageSrc)!!
                    AppManager.imagesCache?.put(imageSrc, bmp)

                    imageSource.setClipToOutline(true)
                    imageSource.setImageBitmap(bmp)
                } else {
                    thread{
                        val url = URL(imageSrc)
                        // Network or decode failures are swallowed, so the picture simply stays
                        // unset.
                        try {
                            val bmp = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                            AppManager.imagesCache?.put(imageSrc, bmp)

                            // getHandler is null while the view is not attached to a window; the
                            // bitmap is then cached but not shown, and posting keeps the ImageView
                            // update on the UI thread.
                            if (handler != null) {
                                handler.post {
                                    imageSource.setClipToOutline(true)
                                    imageSource.setImageBitmap(bmp)
                                }
                            }
                        }
                        catch (e: Exception) {

                        }
                    }
                }
            }
        }
        catch (e: Exception) {

        }
    }
}
