/*
 * Shows quiz factor terms, with a QuizFactorView building each row from one FactorTerm. When
 * scrollAfter is set and the list reaches it, the last row gets explicit layout params. That row
 * is also 200 dp tall while the disclaimer preference reads false, and toDp does the density
 * conversion.
 */
package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.QuizFactorView

class FactorAnswersListAdapter(private val context: Activity, private var itemsList:ArrayList<FactorTerm>, var scrollAfter: Int = -1): ArrayAdapter<FactorTerm>(context, R.layout.diagnose_item, itemsList) {

    var tempItemsList = itemsList.toMutableList()

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val rowView = layoutInflater.inflate(R.layout.factor_answer_item, null, true)
        val currItem = itemsList[position]


        val item = rowView.findViewById<QuizFactorView>(R.id.curr_factor_item)
        item.addFactor(itemsList[position])
        // Only the last row is resized, and only if scrollAfter is not -1 and the last index
        // reaches it. With five items and scrollAfter 3, index 4 qualifies; with scrollAfter 6
        // nothing changes.
        if(position == itemsList.size -1 && scrollAfter != -1){

            if (position>=scrollAfter){
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )


                // Last row gets a fixed height while the disclaimer has not been dismissed
                val isDrLexDismissed = AppManager.prefs.drLexDisclaimerDismissed
                if (isDrLexDismissed == false) params.height = 200.toDp(context)

                rowView.layoutParams = params
            }

        }

        return rowView
    }

    /**
     * Scales a dp count to pixels by display density and truncates, e.g. 200 at density 2.0 gives
     * 400.
     */
    fun Int.toDp(context: Context): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(), context.resources.displayMetrics).toInt()

    override fun getItem(position: Int): FactorTerm? {
        return itemsList.get(position)
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the FactorTerm itself, not from the row position.
        return itemsList[position].getId().toLong()
    }

}
