/*
 * Renders the discover feed of PatientItem rows. An item flagged as a disclaimer gets a
 * DisclaimerItemView, and every other item gets a PatientItemView tied to the fragment. Rendering
 * the last position asks the fragment to load more patients, which gives endless scrolling.
 * Closing the disclaimer removes the first entry and clears a preference, and getView checks that
 * preference each time it draws a disclaimer row.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.DisclaimerItemView
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components.PatientItemView
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.DiscoverFragment
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.R

/**
 * fragmentContext serves two roles: it receives the paging requests and is also passed into each
 * patient row.
 */
class DiscoverListAdapter(private val context: Activity,private val fragmentContext: DiscoverFragment, private var itemsList: ArrayList<PatientItem>):
    ArrayAdapter<PatientItem>(context, R.layout.diagnose_item, itemsList),
    View.OnClickListener{

    /**
     * This is a copy taken at construction, so later removals from itemsList do not change it.
     */
    var tempItemsList:List<PatientItem> = itemsList.toMutableList()

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater: LayoutInflater = context.getLayoutInflater()
        val currItemType=itemsList[position]
        // Reaching the last row triggers loading of the next page
        if(position==getCount()-1)
            // This fires every time the last row is drawn, including redraws, so the fragment may
            // be asked more than once for the same page.
            fragmentContext.loadMorePatients()

        if(currItemType.getisDisclaimer()!=true){
            val rowView: View = inflater.inflate(R.layout.patient_item, null, true)

            val infoView: PatientItemView=rowView.findViewById(R.id.curr_patient_item)

            val o:PatientItem=itemsList[position]
            // The "discover" tag and the row position are passed so the patient view can act on
            // behalf of the fragment.
            infoView.addPatientInfo(o,"discover",position,fragmentContext)
            return rowView
        }
        else{
            val rowView: View = inflater.inflate(R.layout.disclaimer_view, null, true)

            val infoView: DisclaimerItemView=rowView.findViewById(R.id.curr_disclaimer_item)
            infoView.addInfo("discover")
            // While the preference is true, the close icon is wired to this adapter. Once it is
            // false, the disclaimer row stays in the list but is hidden with GONE.
            if(AppManager.getPrefs().getDiscoverDisclaimer()==true){
                val input=infoView.findViewById<ImageView>(R.id.curr_disclaimer_close_image)
                input.setOnClickListener(this)
            }else{
                rowView.visibility=View.GONE
            }

            return rowView
        }

    }

    override fun onClick(v: View?) {
        // The disclaimer is always the first row
        if(v?.id==R.id.curr_disclaimer_close_image){
            itemsList.removeAt(0)
            // Clearing the preference keeps any disclaimer row hidden on later binds, even in a
            // list built afresh.
            AppManager.getPrefs().setDiscoverDisclaimer(false)
            notifyDataSetChanged()
        }
    }

    override fun getItem(position: Int): PatientItem{
        return itemsList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    /**
     * newElements is not read. The refresh shows only changes already made to the list object
     * passed to the constructor, which the adapter holds by reference.
     */
    fun addElements(newElements: ArrayList<PatientItem>) {
        notifyDataSetChanged()
    }
}
