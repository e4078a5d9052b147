/*
 * A vertical row view for one country. Construction inflates the shared country/university row
 * layout into this view. setInfo then fills in the numbered title, the points text and the country
 * image, and must be called before the row shows any data.
 */
package com.evvara.terramedicum.Main.Fragments.CountryUniversity.Components

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.evvara.terramedicum.Models.CountryItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.CountryImageView

@SuppressLint("ViewConstructor")
class CountryItemView  @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null): LinearLayout(context,attrs)
{
    lateinit var currContext : Context

    init
    {
        currContext = context
        // Inflates with this view as the attached parent, so the layout's children become children
        // of this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.country_university_item,this,true)
        orientation = VERTICAL
    }

    fun setInfo(item: CountryItem, position: Int)
    {
        val countryUniversityItemTitle = findViewById<com.evvara.terramedicum.Utils.Components.MuliRegularTextView>(R.id.country_university_item_title)
        // Numbering starts at one: position 0 with country C shows "1. C".
        countryUniversityItemTitle.text = "${position+1}. ${item.country}"

        val countryUniversityPoints = findViewById<com.evvara.terramedicum.Utils.Components.StandartRegularTextView>(R.id.country_university_item_points)
        countryUniversityPoints.text = item.point

        val countryUniversityIcon = findViewById<CountryImageView>(R.id.country_university_item_img_cpnt)
        // The image is chosen from the country text alone.
        countryUniversityIcon.setCountryImg(item.country)
    }

}
