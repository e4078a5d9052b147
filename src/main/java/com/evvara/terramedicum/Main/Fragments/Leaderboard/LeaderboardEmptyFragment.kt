/*
 * Shows the empty-leaderboard layout and lets the user start a new quiz from its button. onAttach
 * stores the context, onViewCreated wires the button to this fragment, and onClick uses the stored
 * context to launch GeneratingPatientActivity.
 */
package com.evvara.terramedicum.Main.Fragments.Leaderboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.R

class LeaderboardEmptyFragment: Fragment(), View.OnClickListener  {
    /**
     * Assigned in onAttach, which runs before onViewCreated wires the listener, so it is set by
     * the time onClick reads it.
     */
    private lateinit var currContex: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_leaderboard_empty, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The safe call skips wiring if the layout has no such button, and the screen then offers
        // no way to start a quiz.
        view.findViewById<Button>(R.id.leaderboard_start_new_quiz)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.leaderboard_start_new_quiz -> {
                val intent = Intent(currContex, GeneratingPatientActivity::class.java)
                // CLEAR_TOP closes any activities above an existing instance of the target in its
                // task instead of stacking a duplicate, and NEW_TASK starts it in a task of its
                // own.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }
}
