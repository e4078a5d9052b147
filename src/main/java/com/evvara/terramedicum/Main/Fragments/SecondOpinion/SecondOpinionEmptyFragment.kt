/*
 * Shows the empty second-opinion screen, whose one wired control opens GeneratingPatientActivity.
 * onClick builds its intent from the context saved in onAttach, so a click depends on the fragment
 * having been attached first.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class SecondOpinionEmptyFragment : Fragment(), View.OnClickListener {
    private lateinit var currContex: Context
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_second_opinion_empty, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // lateinit, so reading it before onAttach throws; the saved value is only used as the
        // intent's context.
        currContex=context
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<MuliRegularTextView>(R.id.secont_opninion_start_quiz)?.setOnClickListener(this)

    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.secont_opninion_start_quiz -> {
                var i=Intent(this.currContex, GeneratingPatientActivity::class.java)
                // With CLEAR_TOP, if GeneratingPatientActivity is already in the task, the
                // activities above it are finished rather than a duplicate being stacked.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                startActivity(i)
            }

        }
    }

}
