/*
 * Compound view that inflates achievment_image_view into itself and shows one achievement picture.
 * setImg optionally turns the root into a square of size dp, converted through AppManager, then
 * looks up a drawable whose name is the lowercased code and shows the award drawable when no
 * bitmap comes back.
 */
package com.evvara.terramedicum.Main.Fragments.Achievements.Components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R

class AchievementImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs),View.OnClickListener {

    lateinit var currView:View

    init {
        // With attachToRoot true, inflate returns the root it was given, so currView is this view
        // and lookups through it search the inflated children.
        currView = LayoutInflater.from(context).inflate(R.layout.achievment_image_view, this as ViewGroup, true)

    }

    override fun onClick(v: View?) {
        if (v != null) {
            when(v.id) {

            }
        }
    }

    // A size of -1 keeps the layout's own dimensions; the image falls back to the default award icon
    fun setImg(code:String?,size:Int = -1) {
        if (size != -1) {
            // Height and width get the same converted value, so the image area becomes a square;
            // for example, a size of 75 gives both sides the pixel value for 75 dp.
            currView.findViewById<ConstraintLayout>(R.id.achievement_image_item_root).layoutParams.height = AppManager.instance!!.convertDpToPixel(size.toFloat(),context).toInt()
            currView.findViewById<ConstraintLayout>(R.id.achievement_image_item_root).layoutParams.width = AppManager.instance!!.convertDpToPixel(size.toFloat(),context).toInt()
            // The layout params are changed in place, which does not by itself trigger a new
            // layout pass, so one is requested.
            currView.findViewById<ConstraintLayout>(R.id.achievement_image_item_root).requestLayout()
        }
        // A code that names no drawable, or one that BitmapFactory cannot decode into a bitmap,
        // leaves bitmap null and leads to the fallback branch.
        val bitmap:Bitmap? = BitmapFactory.decodeResource(context.resources, context.resources.getIdentifier(code?.toLowerCase(), "drawable", context.packageName))
        if (bitmap != null) {
            currView.findViewById<ImageView>(R.id.achievement_image_item_holder_img).setImageBitmap(bitmap)
        } else {
            currView.findViewById<ImageView>(R.id.achievement_image_item_holder_img).setImageResource(R.drawable.award)
        }
    }
}
