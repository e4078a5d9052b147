/*
 * Shows an expandable list of the current patient's risks, either all of them or only the
 * life-threatening ones. The host must call startShowing after this fragment's view exists. The
 * matching items are copied from AppManager.currPatientRisks into risksList, and that list backs
 * the adapter.
 */
package com.evvara.terramedicum.DrLex.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.NonScrollExpandableListView

import example.javatpoint.com.kotlincustomlistview.DrLexRisksListExpandableAdapter

class DrLexRiskFullViewFragment : Fragment(){
    var risksList: ArrayList<RiskItem> = arrayListOf()
    lateinit var risksListView: NonScrollExpandableListView
    lateinit var risksListAdapter: DrLexRisksListExpandableAdapter
    private lateinit var currContex: Context

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_dr_lex_risks_list, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.currContex = context
    }

    /**
     * Any mode other than "life_threatening" keeps every risk. For example, with 5 risks of which
     * 2 are life-threatening, that mode lists 2 and any other string lists 5.
     */
    fun startShowing(mode: String, currActivity: Activity){
        val view = view
        // The !! throws if this runs before onCreateView has returned a view or after the view is
        // destroyed.
        risksListView =  view?.findViewById<NonScrollExpandableListView>(R.id.fragment_dr_lex_risks_list_view)!!

        //find which items to display
        for(i in 0..AppManager.currPatientRisks.size-1){
            if(mode != "life_threatening" || AppManager.currPatientRisks[i].isLifeThreatening){
                risksList.add(AppManager.currPatientRisks[i])
            }
        }


        risksListAdapter = DrLexRisksListExpandableAdapter(currActivity, risksList)
        risksListView.setAdapter(risksListAdapter)
    }
}
