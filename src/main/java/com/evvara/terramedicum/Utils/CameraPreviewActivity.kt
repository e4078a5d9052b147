package com.evvara.terramedicum.Utils

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.FrameLayout
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R

/**
 * Base of the screens that take photos with the camera. It shows the camera preview above the row
 * of photos, and each picture taken with getCaputeredImage arrives in receiveImage.
 */
abstract class CameraPreviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_preview)
        findViewById<FrameLayout>(R.id.camera_preview_cnt).addView(CameraDevice.preview(this))
    }

    /**
     * Takes a picture. receiveImage gets it, or null when the camera gave none.
     */
    fun getCaputeredImage() {
        CameraDevice.takePicture { img ->
            receiveImage(img)
        }
    }

    abstract fun receiveImage(img: Bitmap?)
}
