/*
 * Backs a list of diagnoses with rows that show each diagnosis's text and code, an optional
 * also-known-as line, and a check icon for selected entries. getView builds each row from
 * itemsList and checks currSelectedPosition to decide on the icon. getCount and getItem read the
 * same itemsList, so a setElements call changes what all three see once it notifies the list.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class DiagnosesListAdapter(private val context: Activity, private var itemsList:ArrayList<Diagnosis>): ArrayAdapter<Diagnosis>(context, R.layout.diagnose_item, itemsList), View.OnClickListener {

    /**
     * Mutable copy taken once at construction from the starting items; setElements does not touch
     * it.
     */
    var tempItemsList = itemsList.toMutableList()
    /**
     * Despite the name, holds the selected Diagnosis objects. getView matches them to rows by id,
     * so a different instance with the same id still counts as selected.
     */
    var currSelectedPosition = ArrayList<Diagnosis>()

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.diagnose_item, null, true)
        val currItem = itemsList[position]


        // Title joins text and code, e.g. text "A" and code "B1" renders "A (B1)".
        rowView.findViewById<MuliRegularTextView>(R.id.curritemtitle).text = currItem.text+" ("+currItem.code+")"
        if(currItem.knownas.length> 0){
            rowView.findViewById<MuliRegularTextView>(R.id.curritemtitleknowns).text = currItem.knownas
            rowView.findViewById<MuliRegularTextView>(R.id.curritemtitleknowns).visibility = View.VISIBLE
        } else {
            rowView.findViewById<MuliRegularTextView>(R.id.curritemtitleknowns).text = ""
            rowView.findViewById<MuliRegularTextView>(R.id.curritemtitleknowns).visibility = View.GONE
        }

        // Any match in the selection shows the check icon, and an empty selection hides it on
        // every row.
        val selContains = currSelectedPosition.filter{currItem.id == it.id}
        if(selContains.size>0){
            rowView.findViewById<ImageView>(R.id.ischeckedicon).visibility = View.VISIBLE
        } else {
            rowView.findViewById<ImageView>(R.id.ischeckedicon).visibility = View.GONE
        }


        if(rowView.findViewById<MuliRegularTextView>(R.id.curritemtitleknowns).text.isEmpty()){
            rowView.findViewById<MuliRegularTextView>(R.id.curritemtitleknowns).visibility = View.GONE
        }

        return rowView
    }

    override fun onClick(view: View?) {

        if (view!=null) {
            when(view.id){
                else ->{
                    //Do nothing
                }
            }
        }
    }

    override fun getItem(position: Int): Diagnosis? {
        return itemsList.get(position)
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    fun setElements(newElements:ArrayList<Diagnosis>){
        itemsList = ArrayList()
        itemsList.addAll(newElements)
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
