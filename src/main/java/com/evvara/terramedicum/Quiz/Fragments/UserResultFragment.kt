package com.evvara.terramedicum.Quiz.Fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.Quiz.Components.UserResultView
import com.evvara.terramedicum.R

/**
 * Activities that contain this fragment must implement the
 * [UserResultFragment.OnUserResultFragmentInteractionListener] interface
 * to handle interaction events.
 */
class UserResultFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach. When it is null, onButtonPressed does nothing.
     */
    private var listener: OnUserResultFragmentInteractionListener? = null

    private var userResult : UserResultView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_user_result, container, false)
        userResult = root.findViewById<UserResultView>(R.id.user_result)
        return root
    }

    /**
     * Passes the uri to the host activity. Does nothing while detached.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, or attaching throws a RuntimeException naming the
        // context.
        if (context is OnUserResultFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnUserResultFragmentInteractionListener")
        }
    }

    /**
     * Drop the listener so this fragment no longer refers to the host once detached.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }
    fun setResult(result: QuizResult){

    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnUserResultFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

}
