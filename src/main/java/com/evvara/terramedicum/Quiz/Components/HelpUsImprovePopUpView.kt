/*
 * Popup view that collects a problem description and photo screenshots for a quiz and posts them.
 * initInfo must run first: it finds the child views, seeds AppManager.cameraPhotos with five empty
 * slots, hands that list to the photo adapter and wires the click handlers. newPhotoAdded swaps
 * the upload area for the photo strip and passes each bitmap to the adapter. The close and upload
 * clicks go to the host activity through helpUsImprovePop, and submitData sends the filled slots
 * with the description and then closes the popup through the same interface.
 */
package com.evvara.terramedicum.Quiz.Components

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.CasePhotosListAdapter
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.R

import org.json.JSONObject

@SuppressLint("ViewConstructor")
class HelpUsImprovePopUpView : LinearLayout, View.OnClickListener {
    
    /**
     * Host activity, set in initInfo and cast to helpUsImprovePop on every click and after
     * posting; using any lateinit field before initInfo throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currActivity: Activity
    lateinit var uploadImgCnt: RelativeLayout
    lateinit var currPhotosList: RecyclerView
    lateinit var currListAdapter: CasePhotosListAdapter
    lateinit var currDescriptionTxt : EditText
    
    
    constructor(context: Context) : this(context, null)
    
    @SuppressLint("InflateParams")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Attaching to this view makes the layout's children its own, so the findViewById calls in
        // initInfo search this popup.
        LayoutInflater.from(context).inflate(R.layout.help_us_improve_popup, this, true);
    }
    
    
    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
    }
    
    fun initInfo(tmpCurrActivity: Activity) {
        AppManager.cameraPhotos = ArrayList()
        val details = PhotoItem()
        val tmpData: ArrayList<PhotoItem> = ArrayList()
        // The inclusive range 0..4 creates five empty photo slots.
        for(i in 0 .. 4){
            tmpData.add(PhotoItem())
        }
        
        uploadImgCnt = findViewById<RelativeLayout>(R.id.upload_image_cnt)
        currDescriptionTxt = findViewById(R.id.help_us_improve_description)
        currDescriptionTxt.setText("")
        
        currActivity = tmpCurrActivity;
        
        findViewById<RelativeLayout>(R.id.upload_image_cnt).setOnClickListener(this);
        findViewById<ImageView>(R.id.help_us_improve_close_btn).setOnClickListener(this);
        findViewById<LinearLayout>(R.id.help_us_improve_btn_txt_cnt).setOnClickListener(this);
        
        currPhotosList = (findViewById<View>(R.id.curr_taken_photos_list) as RecyclerView)
        val mLayoutManager: RecyclerView.LayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        currPhotosList.layoutManager = mLayoutManager
        // The adapter gets the same list object now held in AppManager.cameraPhotos, which
        // submitData later reads.
        AppManager.cameraPhotos = tmpData
        val photos = AppManager.cameraPhotos
        currListAdapter = CasePhotosListAdapter(currActivity, photos, "screenshot")
        currPhotosList.adapter = currListAdapter
        
        // The strip stays hidden until newPhotoAdded shows the first photo.
        currPhotosList.setVisibility(View.GONE)
        uploadImgCnt.setVisibility(View.VISIBLE)
    }
    
    fun newPhotoAdded(img: Bitmap) {
        currPhotosList.setVisibility(View.VISIBLE)
        uploadImgCnt.setVisibility(View.GONE)
        currListAdapter.setImage(img)
    }
    
    
    /**
     * A null view gives a null id, which falls to the empty else branch.
     */
    override fun onClick(view: View?) {
        val id = view?.id;
        when(id){
            R.id.help_us_improve_btn_txt_cnt -> {
                submitData()
            }
            R.id.help_us_improve_close_btn -> {
                (currActivity as helpUsImprovePop).closeHelpUsImprovePop();
            }
            R.id.upload_image_cnt -> {
                (currActivity as helpUsImprovePop).helpUsImprovePopUploadImageFromGalerey();
            }
            else -> {
                
            }
        }
    }
    
    fun submitData() {
        // submit_quiz_problem
        // description, _photos_upload
        val submitObject: JSONObject = JSONObject()
        
        // _photos_upload
        val photos = ArrayList<PhotoItem>()
        // Keeps only non-empty slots: if slots 0 and 2 hold photos, two new items are added, each
        // with false as its second argument.
        for (i in 0 until AppManager.cameraPhotos.size) {
            if (!AppManager.cameraPhotos[i].isEmpty)
                photos.add(PhotoItem(AppManager.cameraPhotos[i].getPhoto(), false))
        }
        
        // The photo key is sent only when at least one photo exists; otherwise the shared list is
        // replaced by an empty one.
        if(photos.size > 0){
            submitObject.put("_photos_upload", photos)
        } else {
            AppManager.cameraPhotos = ArrayList()
        }
        
        submitObject.put("description", currDescriptionTxt.text.toString())
        submitObject.put("competition_id", AppManager.quiz.competition);
        val headersObject = JSONObject()
        
        // The third argument is the id of the first child of the activity's content root; the cast
        // throws ClassCastException if this view was built with a non-Activity context.
        AppManager.apiController.post(
            "submit_quiz_problem", context,
            (context as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0).id,
            submitObject, headersObject,
            {
                (currActivity as helpUsImprovePop).closeHelpUsImprovePop()
            }
        )
        
    }
}
