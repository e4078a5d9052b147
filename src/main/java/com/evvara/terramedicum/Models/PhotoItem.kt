/*
 * Wraps an optional Bitmap together with an empty flag and a not-editable flag; setPhoto and the
 * Bitmap constructor both clear the empty flag.
 */
package com.evvara.terramedicum.Models

import android.graphics.Bitmap

class PhotoItem {
    @get:JvmName("getIsEmpty") @set:JvmName("setIsEmpty")
    var isEmpty = true
    private var currentPhoto: Bitmap? = null
    var uneditble = false

    constructor(){
        isEmpty = true
    }

    constructor(currFile : Bitmap, uneditble: Boolean){
        currentPhoto = currFile
        isEmpty = false
        this.uneditble = uneditble
    }

    /**
     * Throws NullPointerException when no bitmap is set, so callers check isEmpty first; the photo
     * property reads through here too.
     */
    fun getPhoto(): Bitmap {
        if(currentPhoto!=null)
            return currentPhoto as Bitmap
        else
            throw NullPointerException()
    }
    fun setPhoto(currFile : Bitmap){
        currentPhoto = currFile
        isEmpty = false
    }

    val photo: Bitmap
        @JvmName("photoProperty") get() = getPhoto()

    @JvmName("getIsEmptyAccessor")
    fun getIsEmpty() = isEmpty

    @JvmName("getUneditbleAccessor")
    fun getUneditble() = uneditble
}
