/*
 * Collects case photos in a horizontal list backed by CasePhotosListAdapter. The list starts from
 * AppManager.cameraPhotos when it has items, and from five blank PhotoItem slots otherwise. Images
 * arrive either through receiveImage or through the gallery picker, and each one goes to the
 * adapter's setImage. The gallery path checks READ_EXTERNAL_STORAGE and requests it when missing,
 * then opens the picker. Done copies the adapter's tempItemsList into AppManager.cameraPhotos and
 * returns RESULT_OK with "camera_result" set to "1".
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters.CasePhotosListAdapter
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.CameraPreviewActivity
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class CasePhotoActivity : CameraPreviewActivity() , View.OnClickListener{
    /**
     * When AppManager.cameraPhotos has items, this field is replaced by that same list object, so
     * the adapter works directly on the shared list.
     */
    var currPhotosListArray: ArrayList<PhotoItem> = ArrayList()
    lateinit var currPhotosList : RecyclerView
    lateinit var backArrowBtn : ImageView
    lateinit var doneBtn : MuliRegularTextView
    lateinit var takePhotoBtn : Button
    lateinit var currListAdapter : CasePhotosListAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currPhotosList = findViewById<RecyclerView>(R.id.curr_photos_list)
        takePhotoBtn = findViewById<Button>(R.id.take_photo_btn)
        backArrowBtn = findViewById<ImageView>(R.id.back_arrow_your_camera_edit)
        doneBtn = findViewById<MuliRegularTextView>(R.id.curr_your_camera_done_txt)
        doneBtn.setOnClickListener(this)
        takePhotoBtn.setOnClickListener(this)
        backArrowBtn.setOnClickListener(this)
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        currPhotosList.layoutManager = linearLayoutManager;
        if(AppManager.cameraPhotos.size == 0){
            // 0..4 is inclusive, giving five empty slots.
            for (i in 0..4) {
                val currItm = PhotoItem()
                currPhotosListArray.add(currItm)
            }

        }
        else{
            currPhotosListArray = AppManager.cameraPhotos;
        }
        currListAdapter =CasePhotosListAdapter(this, currPhotosListArray)
        currPhotosList.adapter = currListAdapter
    }
    fun pickImageFromGallery() {
        if (ActivityCompat.checkSelfPermission(this@CasePhotoActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is not read back; onRequestPermissionsResult rechecks the permission
            // itself.
            ActivityCompat.requestPermissions(this@CasePhotoActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        }
        else{
            getImageFromStorage()
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, thePermissions: Array<out String>, theGrantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, thePermissions, theGrantResults)
        // The grant array and request code are ignored, so the picker opens after any permission
        // result once the permission is held.
        if(ActivityCompat.checkSelfPermission(this@CasePhotoActivity, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
           getImageFromStorage()
        }
    }

    fun getImageFromStorage(){
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        // The code 1000 here is the one onActivityResult matches.
        startActivityForResult(photoPickerIntent, 1000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                // The !! throws if the picker returned no URI.
                val selectedImage = data?.data!!
                // The picked content URI is resolved to a file path through the DATA column, and
                // that file is then decoded.
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(selectedImage,
                    filePathColumn, null, null, null)
                cursor?.moveToFirst();

                val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
                val picturePath = cursor?.getString(columnIndex!!)

                // Decode the selected file into a bitmap
                val options = BitmapFactory.Options()
                // ARGB_8888 uses 4 bytes per pixel, so a 4000x3000 photo decodes to 48,000,000
                // bytes.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                var bitMap = BitmapFactory.decodeFile(picturePath, options)

                // The cursor is closed only after the path has been read from it.
                cursor?.close()
                // If no bitmap was decoded, the image is skipped.
                if (bitMap != null) {
                    currListAdapter.setImage(bitMap);
                }
                else{
                    return
                }

            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Leaves without calling setResult, so the caller gets the default cancelled result.
            R.id.back_arrow_your_camera_edit -> super.onBackPressed()
            R.id.curr_your_camera_done_txt  -> saveTakenPhotos()
            R.id.take_photo_btn -> getCaputeredImage()
            }
    }
    fun saveTakenPhotos(){
        // Stores the adapter's list reference as the shared photo list that later screens read.
        AppManager.cameraPhotos = currListAdapter.tempItemsList;
        var intent = Intent();
        intent.putExtra("camera_result", "1");
        // The result must be set before the activity finishes for the caller to receive it.
        setResult(Activity.RESULT_OK,intent)
        super.onBackPressed()
    }
    override fun receiveImage(img: Bitmap?) {
    // Null images are dropped without touching the list.
    if(img != null)
        currListAdapter.setImage(img);
    }
}
