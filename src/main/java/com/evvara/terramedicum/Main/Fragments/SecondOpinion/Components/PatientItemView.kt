/*
 * Binds one patient case from a PatientItem into a vertical row inflated from layout_patient_item:
 * title, date, anamnesis, opinion count, status, final diagnosis and the first case image. The
 * image is taken from the shared AppManager.imagesCache by full URL, or downloaded on a background
 * thread, cached and shown on the UI thread. Taps on the star and edit icons go through onClick to
 * the host fragment set by addPatientInfo. addPatientInfo must run before any tap, because it sets
 * patientInfo, currFragment, the position and the lateinit image views.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.YourCasesFragment
import com.evvara.terramedicum.Main.Fragments.StatsHistory.Components.HistoryItemView
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.OpenSansRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.Constants
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

class PatientItemView@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), View.OnClickListener {

    /**
     * List index of this row, handed back to the host fragment on star and edit taps.
     */
    var currPosition = 0
    lateinit var patientInfo : PatientItem
    lateinit var img:LinearLayout
    lateinit var imgSrc: ImageView
    lateinit var imgButtonCt:LinearLayout
    /**
     * Host fragment, cast on each tap to the callback type that tap needs; a fragment of another
     * type makes the cast throw ClassCastException.
     */
    var currFragment = null as Fragment?
    var isFav = false
    lateinit var currContext:Context
    /**
     * Assigned in addPatientInfo and passed non-null to showEditOptions, so the edit tap depends
     * on binding first.
     */
    var statusText = null as MuliRegularTextView?
    override fun onClick(view: View?) {

        // Only the star container and the edit icon register this listener, both inside
        // addPatientInfo.
        when (view?.id) {
            R.id.favorites_select_img_cnt -> {
                onFvrtClick()

            }
            R.id.curr_item_edit_image ->{
                onEditBtn(view)
            }
        }
    }

     fun onFvrtClick(){
        // isFav still holds the state before this tap, so the icon shows the toggled state.
        if(isFav){
            findViewById<ImageView>(R.id.favorites_select_img).setImageResource(R.drawable.filter_favorites);
        } else{
            findViewById<ImageView>(R.id.favorites_select_img).setImageResource(R.drawable.favorites_star_icon);
        }
        // The new state is stored before the host is told which position changed.
        isFav = !isFav
        (currFragment as HistoryItemView.favoriresChange).favoriresItemClicked(currPosition)
    }
    fun onEditBtn(view: View?){
        if(patientInfo != null && currFragment != null) {
            // Edit options are offered only for cases whose id is not empty.
            if(patientInfo.id != "") {
          (currFragment as YourCasesFragment).showEditOptions(currPosition,statusText!!)
            }
        }
    }
    /**
     * Inflating with attachToRoot true makes the layout's children descendants of this view, so
     * the findViewById calls below find them.
     */
    init {
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.layout_patient_item,
            this, true)
        orientation = VERTICAL


    }

    /**
     * Keeps the aspect ratio, e.g. a 400x200 bitmap with width 100 gives ratio 2.0 and height 50.
     */
    fun Bitmap.resizeByWidth(width: Int): Bitmap {
        val ratio: Float = this.width.toFloat() / this.height.toFloat()
        val height = Math.round(width / ratio)

        return Bitmap.createScaledBitmap(this, width, height, false)
    }
    /**
     * Keeps the aspect ratio, e.g. a 400x200 bitmap with height 100 gives ratio 0.5 and width 200.
     */
    fun Bitmap.resizeByHeight(height: Int): Bitmap{
        val ratio: Float = this.height.toFloat() / this.width.toFloat()
        val width = Math.round(height / ratio)

        return Bitmap.createScaledBitmap(this,width,height , false)
    }

    fun showPhoto(img:Bitmap?){


            if(img !== null){

                // Clipping makes the bitmap follow the ImageView's outline shape.
                imgSrc.setClipToOutline(true)
                imgSrc.setImageBitmap(img)


            }

    }
     /**
      * Mode decides whether the edit icon and status line are shown; fragment receives the tap
      * callbacks.
      */
     fun addPatientInfo(info: PatientItem,mode:String,position: Int,fragment:Fragment?=null){
        patientInfo = info
        currFragment = fragment
        currPosition = position
        val gender = info.gender
        val age = info.age
        var title = "$gender,${currContext.getString(R.string.years_old_ru)}$age${currContext.getString(R.string.years_old)}";
        val time = info.time
        val anamnesis = info.anamnesis
        val opinionsCount = info.opinionsCount
        isFav = info.isFavourite
        // Only the favourite case swaps the icon; the other state keeps the layout's own drawable.
        if(info.isFavourite){
            findViewById<ImageView>(R.id.favorites_select_img).setImageResource(R.drawable.favorites_star_icon);
        }
        findViewById<LinearLayout>(R.id.favorites_select_img_cnt).setOnClickListener(this)
        // A count of 0 or 1 uses the singular string; 2 or more uses the plural.
        val opinionString = if(opinionsCount>1){"$opinionsCount ${currContext.getString(R.string.opinions)}"}else{"$opinionsCount ${currContext.getString(R.string.opinion)}"}
        val images = info.images

        val pregnancy = info.pregnancy

        // Weeks are appended only when positive, e.g. 12 adds ", 12 " plus the weeks string.
        if(pregnancy >0){

            title += ", $pregnancy ${currContext.getString(R.string.weeks_pregnant)}"
        }
        var currUrl = ""
        // Only the first image is used; with no images currUrl stays empty.
        if(images.size >0) {
            val image = images[0].toString()
             currUrl = Constants.IMAGE_URL + image

        }



        img = findViewById<LinearLayout>(R.id.curr_item_image)
        imgSrc = findViewById<ImageView>(R.id.curr_item_image_source)
        imgButtonCt = findViewById<LinearLayout>(R.id.curr_item_image_buttom_cut)
        findViewById<StandartRegularTextView>(R.id.curr_item_title_text).text = title
        findViewById<OpenSansRegularTextView>(R.id.curr_item_date_text).text = time
        findViewById<StandartRegularTextView>(R.id.curr_item_anamnes_text).text = anamnesis
        findViewById<OpenSansRegularTextView>(R.id.curr_item_opinions_count).text = opinionString
        if(!AppManager.imagesCache!!.containsKey(currUrl)){



            // A case with no image URL collapses the image block instead of loading one.
            if(currUrl.length >0 ) {
                if (!AppManager.imagesCache!!.containsKey(currUrl)) {

                    // Download the image in the background, cache it and show it on the UI thread
                    thread {

                        try {

                            val img =
                                URL(currUrl).openConnection().inputStream.use { BitmapFactory.decodeStream(it) }

                            AppManager.imagesCache?.put(currUrl, img)
                            // The view's handler is null while it is detached from a window; the
                            // bitmap is then cached but not shown.
                            if (handler != null) {
                                handler.post {
                                    if (img !== null) {
                                        AppManager.imagesCache?.put(currUrl, img)
                                        showPhoto(img)
                                    }
                                }
                            }

                        } catch (e: Exception) {

                        }
                    }

                } else {

                    val img = AppManager.imagesCache?.get(currUrl)!!
                    AppManager.imagesCache?.put(currUrl, img)
                    showPhoto(img)
                }
            }
            else{
                // Hides the image and its bottom cut, then zeroes the lower section's margins so
                // no gap is left.
                img.visibility = View.GONE
                imgButtonCt.visibility = View.GONE
                var down = findViewById<LinearLayout>(R.id.curr_item_down_cut)
                var lp =  down.getLayoutParams() as ConstraintLayout.LayoutParams

                lp.setMargins(0,0,0, 0)
                down.layoutParams = lp
            }
        }else{
            // Cache hit: the stored bitmap is shown directly, with no download.
            val img = AppManager.imagesCache?.get(currUrl)

            if(img !== null) {

                showPhoto(img)
            }
        }

        // Lower-casing lets "Closed" or "CLOSED" also hide the edit icon.
        val status = info.status.lowercase(Locale.getDefault())



        if(status == "closed"){
          findViewById<ImageView>(R.id.curr_item_edit_image).visibility = View.GONE

        }
        val editBtn = findViewById<ImageView>(R.id.curr_item_edit_image);
        statusText = findViewById<MuliRegularTextView>(R.id.curr_item_status);




        // In these two modes the row is read-only; in other modes the edit tap is wired and
        // AppManager styles the status text for this case.
        if(mode == "discover" || mode == "your_opinions"){
            editBtn.visibility = View.GONE
            statusText?.visibility = View.GONE
        }else{
            editBtn.setOnClickListener(this)
            AppManager.instance?.caseStatusBarChange(info, statusText!!,currContext);


        }
        // The closed-case icon and diagnosis text appear only when a final diagnosis is present.
        if(info.finalDiagnoseStr.length >0){

            findViewById<ImageView>(R.id.patient_item_closed_case_img).visibility = View.VISIBLE
            findViewById<StandartRegularTextView>(R.id.patient_item_closed_case_body).text = info.finalDiagnoseStr
            findViewById<StandartRegularTextView>(R.id.patient_item_closed_case_body).visibility = View.VISIBLE
        }

    }
}
