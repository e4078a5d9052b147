/*
 * Shows the current patient's risks in a non-scrolling expandable list behind a timed loading
 * overlay. onCreate sets the layout, wires the back arrow and calls startShowing. After 500 ms,
 * startShowing copies AppManager.currPatientRisks into risksList and attaches a
 * DrLexRisksListExpandableAdapter, then hides the overlay 1000 ms later. The list view and adapter
 * are lateinit and are assigned only inside that delayed runnable.
 */
package com.evvara.terramedicum.DrLex

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.DrLex.Adapters.DrLexRisksListAdapter
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.NonScrollExpandableListView

import example.javatpoint.com.kotlincustomlistview.DrLexRisksListExpandableAdapter

class DrLexRisksFullViewActivity: BaseActivity(), View.OnClickListener, DrLexRisksListAdapter.drLexFullInfoChange {

    /**
     * Filled by appending, so each risk appears once only because startShowing runs once per
     * onCreate.
     */
    var risksList: ArrayList<RiskItem> = ArrayList<RiskItem>()
    lateinit var risksListView: NonScrollExpandableListView
    lateinit var risksListAdapter: DrLexRisksListExpandableAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dr_lex_risks_full_view)
        findViewById<ImageView>(R.id.dr_lex_risks_full_back_arrow).setOnClickListener(this)
        startShowing()
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            // Back navigation is handed to BaseActivity's onBackPressed rather than calling finish
            // directly.
            R.id.dr_lex_risks_full_back_arrow -> super.onBackPressed()
        }
    }

    override fun drLexFullInfoSelectUpdated(isSelected: Boolean, position: Int) {

    }

    fun startShowing() {
        // Handler() binds to the looper of the thread running onCreate, the main thread, so both
        // runnables touch views on the UI thread after onCreate has returned.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<RelativeLayout>(R.id.loading_fragment).visibility = View.VISIBLE
                risksListView = findViewById<NonScrollExpandableListView>(R.id.fragment_dr_lex_risks_list_view)!!
                // An empty risk list gives the empty range 0..-1, so the adapter is built over an
                // empty list.
                for (i in 0..AppManager.currPatientRisks.size - 1) {
                    risksList.add(AppManager.currPatientRisks.get(i))
                }
                risksListAdapter = DrLexRisksListExpandableAdapter(this@DrLexRisksFullViewActivity, risksList);
                risksListView.setAdapter(risksListAdapter);

                // Hide the loading overlay once the list is shown
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        findViewById<RelativeLayout>(R.id.loading_fragment).visibility = View.GONE
                    }
                }, 1000)
            }
        }, 500)
    }
}
