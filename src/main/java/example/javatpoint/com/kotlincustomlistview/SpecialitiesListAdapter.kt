package example.javatpoint.com.kotlincustomlistview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import java.util.ArrayList

class SpecialitiesListAdapter
//constructor that takes array of items and context object
(private val context: Activity, private val parentContext: SpecialitiesListChange, private var itemsList:ArrayList<JsonItem>)
    :ArrayAdapter<JsonItem>(context, R.layout.diagnose_item, itemsList), View.OnClickListener {
    interface SpecialitiesListChange {
        fun onSpecialitiesListChange(specialization: JsonItem)
    }

    //temporary copy of the original list
    var tempItemsList: List<JsonItem> = itemsList.toMutableList()
    override fun onClick(v: View?) {
        val id: Int? = v?.id
    }


    //this method returns the views as we scroll
    //LayoutInflater inflates a layout from XML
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

        val rowView = layoutInflater.inflate(R.layout.specialities_list_item, null, true)

        //get current item from the list
        val currItem = itemsList[position]

        rowView.findViewById<StandartRegularTextView>(R.id.specialization_item_text).text = currItem.text


        // The selected speciality is matched by its text against the stored preference. Only the
        // matching row turns blue and shows the check icon. Other rows keep the layout defaults
        // because each row is freshly inflated.
        if(  AppManager.prefs.currentQuizSpecialization == currItem.text ) {
            rowView.findViewById<StandartRegularTextView>(R.id.specialization_item_text)
                .setTextColor(Color.parseColor("#007BFF"))

            val iconVisibleView = rowView.findViewById<ImageView>(R.id.specialization_item_icon_selected)
            iconVisibleView.visibility = View.VISIBLE
        }


        // An empty image name leaves the row without a decoded icon.
        if(currItem.image.length > 0) {
            //decoded icons are cached by image name
            if(!AppManager.specialitiesImagesCache.containsKey(currItem.image)) {
                // Drawable names are looked up lowercased, e.g. "Cardio" resolves to "cardio". An
                // unknown name gives id 0, and decoding then yields null.
                val drawable2: Bitmap? = BitmapFactory.decodeResource(context.resources,
                    context.resources.getIdentifier(
                        currItem.image?.toLowerCase(),
                        "drawable",
                        context.getPackageName()
                    ))
                // The cache is keyed by the name as given, not lowercased. A null result is stored
                // too, so a missing drawable is looked up only once.
                AppManager.specialitiesImagesCache.put(currItem.image, drawable2)
                setDataByBtm(drawable2, rowView)
            } else {
                val btm = AppManager.specialitiesImagesCache[currItem.image]
                setDataByBtm(btm, rowView)
            }
        }


        (rowView.findViewById<View>(R.id.specialization_item_root) as ConstraintLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The click captures this row's item, not the position, so it stays tied to the
                // item that was drawn.
                changeSelectedItem(currItem)
            }
        })




        return rowView
    }

    //this method returns the size of the list
    override fun getCount(): Int {
        return itemsList.size
    }

    //this method returns the specified item
    override fun getItem(position: Int): JsonItem? {
        return itemsList[position]
    }

    //the position is used as the item id
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setDataByBtm(image: Bitmap?, rowView: View){
        // A null bitmap leaves the layout's default icon in place.
        if(image != null)
            rowView.findViewById<ImageView>(R.id.specialization_item_icon).setImageBitmap(image)
    }

    fun changeSelectedItem(item: JsonItem) {
        // The listener runs before the redraw, so any selection it stores is picked up when the
        // rows rebuild.
        parentContext.onSpecialitiesListChange(item)
        notifyDataSetChanged()
    }
}
