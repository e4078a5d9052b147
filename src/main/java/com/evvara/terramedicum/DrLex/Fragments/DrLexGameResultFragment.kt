/*
 * Shows the result of one game from the game history: the Activity is stored when the fragment
 * attaches, the view is stored once it is created, and then entry 0 is shown. showInfoAtPos picks
 * an index and showInfo fills two list views from that history entry, one with its factor answers
 * and one with its suspected diagnoses.
 */
package com.evvara.terramedicum.DrLex.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.DrLex.Adapters.DrLexRisksListAdapter
import com.evvara.terramedicum.R

import example.javatpoint.com.kotlincustomlistview.FactorAnswersListAdapter

class DrLexGameResultFragment : Fragment() {
    lateinit var currView: View
    private lateinit var currContex: Context
    private var risksAdpter: DrLexRisksListAdapter? = null
    private var factorsAdapeter: FactorAnswersListAdapter? = null
    /**
     * Index into AppManager.drLexGameHistory of the entry on screen; it is only read by showInfo.
     */
    var currShowIndex: Int = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dr_lex_game_result, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    /**
     * The view must be stored before showInfo runs, because showInfo finds both list views through
     * currView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        currView = view
        showInfoAtPos(0)
    }

    /**
     * Can be called again later to switch entries; each call builds fresh adapters.
     */
    fun showInfoAtPos(pos: Int){
        currShowIndex = pos
        showInfo()
    }

    fun showInfo(){
        // An index past the end of the history leaves the lists as they were, with no error. For
        // example, index 3 with a history of 3 entries shows nothing new.
        if(currShowIndex < AppManager.drLexGameHistory.size){
            val currItem = AppManager.drLexGameHistory[currShowIndex]

            //set adapters
            factorsAdapeter = FactorAnswersListAdapter(currContex as Activity,
                currItem.factorsList)
            currView.findViewById<ListView>(R.id.dr_lex_game_factor_list).adapter =
                factorsAdapeter

            risksAdpter = DrLexRisksListAdapter(currContex as Activity,
                currItem.diagnosisList)
            currView.findViewById<ListView>(R.id.dr_lex_game_suspected_diagnoses_list).adapter =
                risksAdpter
        }


    }
}
