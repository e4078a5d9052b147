/*
 * Turns a list of image names into ViewPager pages, each showing a bitmap taken from the shared
 * AppManager cache or downloaded from a base URL plus the name. instantiateItem inflates a layout
 * picked by mode, shows a cached bitmap at once or fetches it on a background thread and posts the
 * result to the main thread. showPhoto then fills either a rounded ImageView or a PhotoView. Pages
 * are identified by their own view object.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Constants
import java.net.URL
import kotlin.concurrent.thread

/**
 * instantiateItem uses the full layout only for "full"; showPhoto uses its full-view branch for
 * any mode other than "standart".
 */
class PatientImagesPagerAdapter(private val context: Activity, images: ArrayList<String>, currMode : String = "standart") : PagerAdapter() {

    var currContext: Context? = context
    var itemsList = images.toMutableList()
    /**
     * Overwritten by each instantiateItem call, so it only holds the most recently inflated page.
     */
    var view: View? = null
    var currMode = currMode

    override fun getCount(): Int {
        return itemsList.count()
    }

    fun showPhoto(img: Bitmap, imgCnt: ImageView, page: View?) {
        if (currMode == "standart") {
            imgCnt.clipToOutline = true
            imgCnt.setImageBitmap(img)
        } else {
            // Any mode other than "standart" writes into the given page.
            page?.findViewById<LinearLayout>(R.id.curr_patient_fragment_image_view)?.visibility = LinearLayout.GONE
            page?.findViewById<PhotoView>(R.id.curr_patient_fragment_image_full_image)?.setImageBitmap(img)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val isFull = currMode == "full"
        if (isFull) {
             view = inflater.inflate(R.layout.patient_image_full_view, null)
        } else {
             view = inflater.inflate(R.layout.patient_image_view, null)
        }
        // Captured locally so a download that finishes later still writes into this page, not
        // whatever view points to then.
        val page = view
        val cnt = view?.findViewById<LinearLayout>(R.id.curr_patient_fragment_image_view)
        val realImg =  view?.findViewById<ImageView>(R.id.curr_patient_fragment_real_image_view)
        // For name "a.jpg" the URL is Constants.IMAGE_URL followed by "a.jpg"; the same string is
        // the cache key.
        val currUrl = Constants.IMAGE_URL + itemsList[position].toString()
        try {
            if (currUrl.count() > 0) {
                // Created on the thread calling instantiateItem, so posted work runs there rather
                // than on the download thread.
                val mHnt = Handler()
                // If imagesCache is null the !! throws; the outer catch swallows it and the page
                // is added without an image.
                if (!AppManager.imagesCache?.containsKey(currUrl)!!) {
                    // Download the image in the background, cache it and show it on the main thread
                    thread {
                        try {
                            val image = URL(currUrl).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                            // decodeStream gives null for data it cannot decode; then nothing is
                            // cached or shown.
                            if (image != null) {
                                AppManager.imagesCache?.put(currUrl, image)
                                mHnt.post {
                                    showPhoto(image, realImg!!, page)
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                } else {
                    showPhoto(AppManager.imagesCache?.get(currUrl)!!, realImg!!, page)
                }

                var mainContext = currContext
                // Tapping calls openImageFullView on the host, which must be a
                // PatientFullViewActivity for the cast to succeed.
                cnt?.setOnClickListener {
                    (mainContext as PatientFullViewActivity).openImageFullView(position)
                }
            }


        } catch (e: Exception) {
        }

        // The page is added even if loading failed.
        container.addView(view)
        return view!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View)
    }

    /**
     * instantiateItem returns the view itself, so identity comparison matches pages to views.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
