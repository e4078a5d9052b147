package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView

import com.jaeger.ninegridimageview.NineGridImageView
import com.jaeger.ninegridimageview.NineGridImageViewAdapter
import com.stfalcon.imageviewer.StfalconImageViewer
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.DetectedImageLocationsListAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.ImageLocationItem
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton

import org.json.JSONObject

/*
*   Lets the user assign a location to each of the case photos, one photo at a time,
*   and submits the assigned locations with the case data
* */

class YourCaseImageLocationsEditActivity : BaseActivity(), View.OnClickListener{

    lateinit var currDetectedImageLocationsListAdapter: DetectedImageLocationsListAdapter
    lateinit var currList: ListView

    lateinit var mAdapter: NineGridImageViewAdapter<PhotoItem>
    lateinit var tmpImage: ArrayList<PhotoItem>

    var isLastOne = false

    var activePosition = -1
    var photoRealCount = 0

    var activePositionLocation = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_your_case_image_locations_edit)

        // Counts the non-empty photos. setInfo walks indices from 0 and treats index
        // photoRealCount - 1 as the last step, so empty entries are not expected to come before
        // filled ones.
        for (c in 0..AppManager.cameraPhotos.size - 1) {
            if((AppManager.cameraPhotos[c] as PhotoItem).isEmpty){
            } else{
                photoRealCount++
            }
        }

        // Make the No one option for the Image Location
        val tmpJsonObj = JSONObject()
        tmpJsonObj.put("text", getString(R.string.no_one))
        tmpJsonObj.put("id", "nan")
        val tmpImageLocationItem = ImageLocationItem(tmpJsonObj)
        // The "nan" id marks this option. onExaminationSubmit skips it, so a photo assigned to it
        // gets no entry in "locations".
        AppManager.casePhotoLocations.add(tmpImageLocationItem)

        currList = findViewById(R.id.your_case_image_location_edit_list)

        val tmpSubmitButton = findViewById<MuliRegularRoundedButton>(R.id.curr_your_case_edit_image_location_submit)
        tmpSubmitButton.setOnClickListener(this)

        // Requires at least one entry in cameraPhotos, because setInfo reads index 0.
        setInfo(0)

        currList.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Clears the photo from the location picked earlier in this step, so each photo is
                // held by only one location at a time.
                if(activePositionLocation != -1){
                    (AppManager.casePhotoLocations[activePositionLocation] as ImageLocationItem).unsetImageIndex(activePosition)
                }
                // List positions equal indices in casePhotoLocations because the adapter is built
                // on that same list.
                activePositionLocation = position
                (AppManager.casePhotoLocations[activePositionLocation] as ImageLocationItem).setImageIndex(activePosition)

                currDetectedImageLocationsListAdapter.notifyDataSetChanged()
            }
        }
    }

    /*
    *   This is the method that detects if a button on the view is triggered or invoked
    * */
    override fun onClick(view: View?) {
        when (view?.id){
            R.id.curr_your_case_edit_image_location_submit -> {
                if(!isLastOne){
                    setInfo(activePosition + 1)
                } else{
                    onExaminationSubmit()
                }
            }
        }
    }

    /*
    *   This is the method that uploads the case data with the image locations to the Server and
    *   finishes this activity after the response
    * */
    fun onExaminationSubmit(): Boolean {
        val tmpCaseData = AppManager.casePatientSubmitData
        // Without "data" the locations are not attached, but the post below still runs.
        if (tmpCaseData.has("data")) {
            var tmpDataObj = tmpCaseData.getJSONObject("data")

            var locations = JSONObject()
            // Each location sends each of its image indexes, keyed by photo. For example, a
            // location with indexes [0, 2] and id "k" gives "img_0" and "img_2": {"id": "k"}.
            for (c in 0..AppManager.casePhotoLocations.size - 1) {
                val imageIndex = AppManager.casePhotoLocations[c].getImageIndex()
                if (AppManager.casePhotoLocations[c].id != "nan") {
                    for (index in imageIndex) {
                        val imbObject = JSONObject()
                        imbObject.put("id", AppManager.casePhotoLocations[c].id)
                        locations.put("img_" + index, imbObject)
                    }
                }
            }

            tmpDataObj.put("locations", locations)
            tmpCaseData.put("data", tmpDataObj)
        }

        // Lets upload/submit the data and then go back to the cases tab
        var append = ""
        // An existing "patient" entry means the case is updated, otherwise a new patient is
        // created.
        if(AppManager.currCaseData.has("patient")){
            append = "update_patient"
        } else{
            append = "create_patient"
        }
        val tmpOptions = JSONObject()
        tmpOptions.put("loadingText", "")
        AppManager.apiController.post(append, this, R.id.curr_your_case_edit_image_location_root, tmpCaseData, tmpOptions) {
                _: JSONObject ->
            val intent = Intent(this, NavigationBarActivity::class.java)
            // CLEAR_TOP brings back an existing NavigationBarActivity instead of stacking another
            // one. This activity then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("from_activity", "your_case")
            intent.putExtra("to_tab", "your_cases")
            startActivityForResult(intent, 0)
            this.finish()
        }

        return true
    }

    /*
    *   This is the method that loads up the image and the location list for the given photo
    *
    *   [position] - to know what image should be displayed or loaded up
    * */
    fun setInfo(position: Int) {
        // Reset so the first tap on the new photo does not unset a location chosen for the
        // previous photo.
        activePositionLocation = -1
        activePosition = position

        tmpImage = ArrayList<PhotoItem>()
        tmpImage.add(AppManager.cameraPhotos[position])
        showQuizImages(this)

        // Rebuilt for every photo, since the adapter is given the current photo index.
        currDetectedImageLocationsListAdapter = DetectedImageLocationsListAdapter(this, AppManager.casePhotoLocations, position)
        currList.adapter = currDetectedImageLocationsListAdapter

        // With photoRealCount 3, position 2 gives 3 >= 3, so the button shows Submit. With a count
        // of 0, the first photo is already the last.
        if((position + 1) >= photoRealCount){
            isLastOne = true
            val tmpNextButton = findViewById<MuliRegularRoundedButton>(R.id.curr_your_case_edit_image_location_submit)
            tmpNextButton.text = getString(R.string.submit)
        } else{
            isLastOne = false
            val tmpNextButton = findViewById<MuliRegularRoundedButton>(R.id.curr_your_case_edit_image_location_submit)
            tmpNextButton.text = getString(R.string.next)
        }
    }

    /* __Displays an Image in the cnt of the page___
    *
    * This is a method that invokes the 9GridImage Adapter and binds the
    * current image list to it
    *
    *   [thisCls] - instance of the current Activity class is needed in order to get the views
    * */
    fun showQuizImages(thisCls : Context) {

        mAdapter = object : NineGridImageViewAdapter<PhotoItem>() {
            override fun onDisplayImage(context: Context?, imageView: ImageView?, photoItem: PhotoItem?) {
                imageView?.setImageBitmap(photoItem?.photo)
            }

            override fun generateImageView(context: Context): ImageView {
                val iv = super.generateImageView(context)
                return iv
            }

            override fun onItemImageClick(context: Context?, imageView: ImageView?, index: Int, list: List<PhotoItem>?) {
                // The viewer pages over tmpImage, which only ever holds the current photo.
                val viewer:StfalconImageViewer.Builder<PhotoItem> = StfalconImageViewer.Builder(thisCls,
                    tmpImage) { view, image -> view.setImageBitmap(image.photo) }
                viewer.withStartPosition(index)
                viewer.withBackgroundColor(Color.parseColor("#DD000000"))
                viewer.withHiddenStatusBar(false)
                viewer.show()
            }
        }

        (thisCls as Activity).findViewById<NineGridImageView<PhotoItem>>(R.id.curr_your_case_image_cnt).visibility = View.VISIBLE
        (thisCls).findViewById<NineGridImageView<PhotoItem>>(R.id.curr_your_case_image_cnt).setAdapter(mAdapter)
        (thisCls).findViewById<NineGridImageView<PhotoItem>>(R.id.curr_your_case_image_cnt).setImagesData(this.tmpImage)
    }
}
