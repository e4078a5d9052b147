package com.evvara.terramedicum.Intro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.R

/**
 * Second page of the intro pager: findings and diagnoses. The texts and image come from the layout.
 */
class Intro2Fragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_intro2, container, false)
    }
}
