package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import java.util.ArrayList

class SelectedDiagnosesResultListAdapter
    //constructor that takes array of items and context object
(private val context: Activity, private var itemsList:ArrayList<Diagnosis>):ArrayAdapter<Diagnosis>(context, R.layout.diagnose_item, itemsList), View.OnClickListener {

    //temporary copy of the original list
    var tempItemsList: List<Diagnosis> = itemsList.toMutableList()

    interface DiagnosisListChange {
        fun onDiagnosisUnselect(diagnosis: Diagnosis)
    }
    override fun onClick(v: View?) {
        val id: Int? = v?.id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        /*LayoutInflater class is used to instantiate layout XML file
        *into its corresponding View objects.
        * It is never used directly. Instead,
        * use getLayoutInflater() or
        * getSystemService(String) to retrieve a
        * standard LayoutInflater instance that is already
        * hooked up to the current context and correctly configured
        * for the device you are running on.
        */
        val layoutInflater = context.layoutInflater

        // A new row is inflated on every call, so the styling below starts from the layout
        // defaults and never needs resetting.
        val rowView = layoutInflater.inflate(R.layout.selected_diagnose_result_item, null, true)
        var iconRes = R.drawable.lose
        // Only "missed" items get a prefix, e.g. the missed_ string plus ": " before the diagnosis
        // text.
        val prefixText = if(itemsList[position].status == "missed")  context.getString(R.string.missed_) + ": "  else  ""

        rowView.findViewById<ConstraintLayout>(R.id.diagnoseitem_root)
            .findViewById<StandartRegularTextView>(R.id.curritemtitle).text = prefixText + itemsList[position].text

        // "missed" hides the icon, and "wrong" keeps the lose icon with red text. Any other
        // status, including null, gets the correct icon with green text.
        when (itemsList[position].status) {
            "missed" -> rowView.findViewById<ImageView>(R.id.cancel_dignoseItem).visibility = View.GONE
            "wrong" -> rowView.findViewById<ConstraintLayout>(R.id.diagnoseitem_root).findViewById<StandartRegularTextView>(R.id.curritemtitle).setTextColor(Color.parseColor("#ea0a0b"))
            else -> {
                iconRes = R.drawable.correct
                rowView.findViewById<ConstraintLayout>(R.id.diagnoseitem_root).findViewById<StandartRegularTextView>(R.id.curritemtitle).setTextColor(Color.parseColor("#5a7c49"))
            }
        }

        rowView.findViewById<ImageView>(R.id.cancel_dignoseItem)
            .background = ContextCompat.getDrawable(context, iconRes)

        return rowView
    }

    //this method returns the size of the list
    override fun getCount(): Int {
        return itemsList.size
    }

    //this method returns the specified item
    override fun getItem(position: Int): Diagnosis? {
        return itemsList[position]
    }

    //the position is used as the item id
    override fun getItemId(position: Int): Long {
        // Ids are positions, so they change when the list changes.
        return position.toLong()
    }
}
