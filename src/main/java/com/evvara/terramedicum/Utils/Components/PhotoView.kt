/*
 * A ConstraintLayout that inflates photo_view into itself on construction, so that layout's
 * children become its direct children and can be found by id on this view.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.evvara.terramedicum.R

class PhotoView  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.photo_view, this, true)

    }
    fun setPhoto()
    {

    }
}
