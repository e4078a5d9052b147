/*
 * Fills a pager with the stored list of specialities, grouped four to a page. setInfo reads the
 * entries from AppManager's stored "key_specialties" data, builds one JSONObject per page with
 * "item1" to "item4" slots, each holding the entry's text and image, and gives the pages to a
 * SpecialitiesBuyPagerAdapter on the pager. No network request is made.
 */
package com.evvara.terramedicum.Main.Fragments.SubscriptionsPackages.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SecondOponion.Adapters.SpecialitiesBuyPagerAdapter
import com.evvara.terramedicum.R

import org.json.JSONObject

class SubscriptionSpecialitiesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs),View.OnClickListener {

    lateinit var currContext: Context
    lateinit var adapter: SpecialitiesBuyPagerAdapter
    var currPosition: Int = -1
    var channelsListArr: ArrayList<JSONObject> = arrayListOf()

    init {
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.subscription_specializations_view, this, true)
        orientation = LinearLayout.VERTICAL

    }


    override fun onClick(v: View?) {
        when (v?.id){
            else ->{
            }
        }
    }

    fun setInfo(){
        showSpecializations()
    }

    // Groups the specialities four per pager page ("item1".."item4").
    private fun showSpecializations(){
        // Throws if AppManager.instance or the stored data is null, because of the !! operator.
        val mainSpecializations = AppManager.instance?.getJsonDataFromFile("key_specialties")!!
        val listOfSpecializations = arrayListOf<JSONObject>()
        var i = 0
        // Example: 10 entries give pages at i = 0 and i = 4 with four slots each, then i = 8 fills
        // item1 and item2 and stops; 8 entries give two full pages; an empty list gives no pages.
        while (i <= mainSpecializations.size - 1) {
            var entry: JSONObject = JSONObject()

            val item1 = JSONObject()
            item1.put("text", mainSpecializations[i].text)
            item1.put("img", mainSpecializations[i].image)
            entry.put("item1", item1)

            // A short final page keeps only the slots filled so far, and the loop ends there.
            if (i + 1 >= mainSpecializations.size){
                listOfSpecializations.add(entry)
                break
            }

            val item2 = JSONObject()
            item2.put("text", mainSpecializations[i+1].text)
            item2.put("img", mainSpecializations[i+1].image)
            entry.put("item2", item2)

            if (i + 2 >= mainSpecializations.size){
                listOfSpecializations.add(entry)
                break
            }

            val item3 = JSONObject()
            item3.put("text", mainSpecializations[i+2].text)
            item3.put("img", mainSpecializations[i+2].image)
            entry.put("item3", item3)

            if (i + 3 >= mainSpecializations.size){
                listOfSpecializations.add(entry)
                break
            }

            val item4 = JSONObject()
            item4.put("text", mainSpecializations[i+3].text)
            item4.put("img", mainSpecializations[i+3].image)
            entry.put("item4", item4)

            listOfSpecializations.add(entry)

            i+=4
        }

        // Each call builds a new adapter and replaces the one on the pager.
        adapter = SpecialitiesBuyPagerAdapter(listOfSpecializations, currContext)
        findViewById<ViewPager>(R.id.paid_proffs_pager).setAdapter(adapter)
    }

}
