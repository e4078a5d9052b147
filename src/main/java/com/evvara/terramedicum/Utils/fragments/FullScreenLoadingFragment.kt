package com.evvara.terramedicum.Utils.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

/**
 * Private to this file, so only this file can use this key.
 */
private const val TEXT                              = "text"

/**
 * Full-screen loader that AppManager lays over a screen while a request runs, with the request's
 * loading text under the spinner. AppManager removes it when the answer arrives.
 */
class FullScreenLoadingFragment: Fragment() {
    private var text: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            text = it.getString(TEXT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_full_screen_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MuliRegularTextView>(R.id.full_screen_loading_text).text = text
    }

    companion object {

        @JvmStatic
        fun newInstance(text: String) = FullScreenLoadingFragment().apply {
            arguments = Bundle().apply {
                putString(TEXT, text)
            }
        }
    }
}
