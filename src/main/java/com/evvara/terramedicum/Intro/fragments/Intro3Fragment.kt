package com.evvara.terramedicum.Intro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.R

/**
 * Last page of the intro pager: scores, leaderboards and challenges. The texts and image come from the layout.
 */
class Intro3Fragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_intro3, container, false)
    }
}
