// Stand-in for the phone's camera, the device behind CameraPreviewActivity's preview and its
// take-photo button. There is no camera here: the live preview is a plain black view, and each shot
// hands over the next picture the run supplied with supplyPicture (a test puts a Bitmap there, then
// taps take_photo_btn). With no picture waiting, a shot gives null, as a failed capture would.
package com.evvara.terramedicum.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View

object CameraDevice {

    private val pictures = ArrayList<Bitmap>()

    /** The picture the next shot takes; several wait in order. */
    fun supplyPicture(picture: Bitmap) {
        pictures.add(picture)
    }

    /** The live camera image, shown in the preview area. */
    fun preview(context: Context): View {
        val view = View(context)
        view.setBackgroundColor(Color.BLACK)
        return view
    }

    /** Takes one picture and hands it to the callback at once. */
    fun takePicture(callback: (Bitmap?) -> Unit) {
        callback(if (pictures.isEmpty()) null else pictures.removeAt(0))
    }
}
