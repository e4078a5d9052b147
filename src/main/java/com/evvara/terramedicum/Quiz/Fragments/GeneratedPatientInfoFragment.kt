/*
 * Shows a generated patient summary with two buttons, which open either the quiz details screen or
 * the opponent challenge screen. onAttach stores the host context. onViewCreated then casts that
 * context to generatedPatientEvent to tell the host the view exists, so a host that does not
 * implement it fails there. The caller runs startShowingPatientInfo after the view is created, and
 * it fills the GeneratedPatientInfoView only if nothing is shown yet. The fragment also implements
 * generatedPatientEvent itself, with an empty body.
 */
package com.evvara.terramedicum.Quiz.Fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Quiz.ChallengeOpponentActivity
import com.evvara.terramedicum.Quiz.Components.GeneratedPatientInfoView
import com.evvara.terramedicum.Quiz.QuizDetailsViewActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliWhiteRoundedButton
import com.evvara.terramedicum.Utils.Components.OpenSansRoundedButton

class GeneratedPatientInfoFragment : Fragment(), View.OnClickListener, generatedPatientEvent {


    /**
     * Set in onAttach and read by onViewCreated and onClick, so neither may run before the
     * fragment is attached.
     */
    private lateinit var currContex: Context

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_generated_patient_info, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both buttons route to onClick, which tells them apart by view id.
        view.findViewById<OpenSansRoundedButton>(R.id.continue_patient_btn).setOnClickListener(this)
        view.findViewById<MuliWhiteRoundedButton>(R.id.detail_patient_btn).setOnClickListener(this)
        (currContex as generatedPatientEvent).generatedPatientFinished(view)
    }
    fun startShowingPatientInfo() {
        // A missing view or child makes this expression null, not false, so the block is skipped
        // as well.
        if (view?.findViewById<GeneratedPatientInfoView>(R.id.compare_genereated_patient_info_view)?.isPatientShown == false){
            // Registered users get the challenge caption, and everyone else gets an empty string;
            // both calls pass true.
            if (AppManager.getPrefs()!!.userRegistered == true){
                view?.findViewById<GeneratedPatientInfoView>(R.id.compare_genereated_patient_info_view)?.setGeneratedPatientInfo(getString(R.string.challenge_your_colleagues), true)
            }else {
                view?.findViewById<GeneratedPatientInfoView>(R.id.compare_genereated_patient_info_view)?.setGeneratedPatientInfo("", true)
            }
        }
    }

    override fun generatedPatientFinished(view: View) {

    }

    override fun onClick(v: View?) {
        // A null view or any other id matches neither branch, so nothing starts.
        when(v?.id){
            (R.id.detail_patient_btn)->{
                startActivity(Intent(currContex,QuizDetailsViewActivity::class.java))
            }
            R.id.continue_patient_btn->{
                startActivity(Intent(currContex,ChallengeOpponentActivity::class.java))
            }
        }
    }
}
