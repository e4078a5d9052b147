/*
 * A ViewPager adapter that turns each JSONObject in a list into one page showing up to four
 * specialty tiles, each a text and a drawable image. instantiateItem inflates the page layout,
 * fills slots "item1" to "item4" from the page's object, and hides the root of any slot whose key
 * is absent. Images are found by name among the app's drawable resources and kept in a cache from
 * AppManager, keyed by the raw "img" string, so each name is decoded once and reused on later
 * pages. The page view itself is returned as the page key, which is what destroyItem removes and
 * isViewFromObject compares against.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONObject

class SpecialitiesBuyPagerAdapter(itemsList: ArrayList<JSONObject>, tmpContext: Context) : PagerAdapter() {
    /**
     * Holds the most recently inflated page and is overwritten on every instantiateItem call, so
     * it does not necessarily belong to the page now on screen.
     */
    var view: View? = null
    var itemsList = arrayListOf<JSONObject>()
    var fragments =  HashMap<Int, Fragment>()
    /**
     * Set to the same context as tmpContext; this one supplies the inflater, while tmpContext
     * supplies resources and the package name.
     */
    var currContext: Context? = null
    lateinit var tmpContext: Context

    init {
        this.itemsList = itemsList
        this.tmpContext = tmpContext
        currContext = tmpContext
    }

    /**
     * One JSONObject makes one page, so five objects give five pages holding up to twenty tiles.
     */
    override fun getCount(): Int {
        return itemsList.size
    }
    /**
     * A null bitmap leaves the ImageView with whatever the layout gave it; the id is looked up
     * inside rowView only.
     */
    fun setDataByBtm(image: Bitmap?, id: Int, rowView: View) {
        if (image != null) {
            val imageHolder = rowView.findViewById<ImageView>(id)
            imageHolder.setImageBitmap(image)
        }

    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater: LayoutInflater

        inflater = currContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        view = inflater.inflate(R.layout.buy_specializations_list_item, null)
        val jsonObj = itemsList.get(position) as JSONObject

        // The key's presence alone decides whether the slot is shown; getJSONObject and getString
        // throw JSONException if the slot is not an object or lacks "text" or "img".
        if (jsonObj.has("item1")) {
            val item1Json = jsonObj.getJSONObject("item1")
            view?.findViewById<StandartRegularTextView>(R.id.curr_specialaization_1_page_txt)?.setText(item1Json.getString("text"))

            // The cache key keeps the original case while the resource lookup lowercases it, so
            // "Heart" and "heart" become two cache entries for the same drawable.
            if (!(AppManager.getSpecialitiesImagesCache().containsKey(item1Json.getString("img")))) {

                // getIdentifier returns 0 when no drawable has that name, and decodeResource then
                // returns null rather than a bitmap.
                val image1 = BitmapFactory.decodeResource(
                    tmpContext.getResources(),
                    tmpContext.getResources().getIdentifier(item1Json.getString("img")
                        .toLowerCase(), "drawable", tmpContext.getPackageName())
                )

                // A null result is cached too, so a missing drawable is looked up only once; later
                // pages take the else branch, get null, and setDataByBtm leaves the image
                // untouched.
                AppManager.getSpecialitiesImagesCache().put(item1Json.getString("img"), image1)

                setDataByBtm(image1, R.id.curr_specialaization_1_page_img, view!!)

            }
            else {
                setDataByBtm(
                    AppManager.getSpecialitiesImagesCache().get(item1Json.getString("img")),
                    R.id.curr_specialaization_1_page_img, view!!
                )
            }
        } else {
            // Hiding the slot root drops its text and image together, so a page with only "item1"
            // and "item2" shows two tiles.
            view?.findViewById<ConstraintLayout>(R.id.curr_specialaization_1_page_root)?.visibility = View.GONE
        }

        // Same steps as the first slot, using the second slot's view ids.
        if (jsonObj.has("item2")) {
            val item2Json = jsonObj.getJSONObject("item2")
            view?.findViewById<StandartRegularTextView>(R.id.curr_specialaization_2_page_txt)?.setText(item2Json.getString("text"))

            if (!(AppManager.getSpecialitiesImagesCache().containsKey(item2Json.getString("img")))) {

                val image2 = BitmapFactory.decodeResource(
                    tmpContext.getResources(),
                    tmpContext.getResources().getIdentifier(item2Json.getString("img")
                        .toLowerCase(), "drawable", tmpContext.getPackageName())
                )

                AppManager.getSpecialitiesImagesCache().put(item2Json.getString("img"), image2)

                setDataByBtm(image2, R.id.curr_specialaization_2_page_img, view!!)

            }
            else {
                setDataByBtm(
                    AppManager.getSpecialitiesImagesCache().get(item2Json.getString("img")),
                    R.id.curr_specialaization_2_page_img, view!!
                )
            }
        }
        else {
            view?.findViewById<ConstraintLayout>(R.id.curr_specialaization_2_page_root)?.visibility = View.GONE
        }

        if (jsonObj.has("item3")) {
            val item3Json = jsonObj.getJSONObject("item3")
            view?.findViewById<StandartRegularTextView>(R.id.curr_specialaization_3_page_txt)?.setText(item3Json.getString("text"))

            if (!(AppManager.getSpecialitiesImagesCache().containsKey(item3Json.getString("img")))) {

                val image3 = BitmapFactory.decodeResource(
                    tmpContext.getResources(),
                    tmpContext.getResources().getIdentifier(item3Json.getString("img")
                        .toLowerCase(), "drawable", tmpContext.getPackageName())
                )

                AppManager.getSpecialitiesImagesCache().put(item3Json.getString("img"), image3)

                setDataByBtm(image3, R.id.curr_specialaization_3_page_img, view!!)

            }
            else {
                setDataByBtm(
                    AppManager.getSpecialitiesImagesCache().get(item3Json.getString("img")),
                    R.id.curr_specialaization_3_page_img, view!!
                )
            }
        }
        else {
            view?.findViewById<ConstraintLayout>(R.id.curr_specialaization_3_page_root)?.visibility = View.GONE
        }

        if (jsonObj.has("item4")) {
            val item4Json = jsonObj.getJSONObject("item4")
            view?.findViewById<StandartRegularTextView>(R.id.curr_specialaization_4_page_txt)?.setText(item4Json.getString("text"))

            if (!(AppManager.getSpecialitiesImagesCache().containsKey(item4Json.getString("img")))) {

                val image4 = BitmapFactory.decodeResource(
                    tmpContext.getResources(),
                    tmpContext.getResources().getIdentifier(item4Json.getString("img")
                        .toLowerCase(), "drawable", tmpContext.getPackageName())
                )

                AppManager.getSpecialitiesImagesCache().put(item4Json.getString("img"), image4)

                setDataByBtm(image4, R.id.curr_specialaization_4_page_img, view!!)

            }
            else {
                setDataByBtm(
                    AppManager.getSpecialitiesImagesCache().get(item4Json.getString("img")),
                    R.id.curr_specialaization_4_page_img, view!!
                )
            }
        }
        else {
            view?.findViewById<ConstraintLayout>(R.id.curr_specialaization_4_page_root)?.visibility = View.GONE
        }


        // ViewPager expects instantiateItem to add the page to the container itself before
        // returning its key.
        container.addView(view)
        return view!!
    }

    /**
     * obj is the view that instantiateItem returned for this position.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View?)
    }

    /**
     * Identity comparison works because the key object is the page view itself.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
