/*
 * A vertical row view for one university. It uses the same row layout as the country rows. setInfo
 * fills in the numbered university title and the points text. The row's image comes from the
 * university's country, so rows for universities in the same country show the same image.
 */
package com.evvara.terramedicum.Main.Fragments.CountryUniversity.Components

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.evvara.terramedicum.Models.UniversityItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.CountryImageView

@SuppressLint("ViewConstructor")
class UniversityItemView  @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null): LinearLayout(context,attrs)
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

    fun setInfo(item: UniversityItem, position: Int)
    {
        val universityItemTitle = findViewById<com.evvara.terramedicum.Utils.Components.MuliRegularTextView>(R.id.country_university_item_title)
        // Numbering starts at one: position 2 with university U shows "3. U".
        universityItemTitle.text = "${position+1}. ${item.university}"

        val universityPoints = findViewById<com.evvara.terramedicum.Utils.Components.StandartRegularTextView>(R.id.country_university_item_points)
        universityPoints.text = item.point

        val countryUniversityIcon = findViewById<CountryImageView>(R.id.country_university_item_img_cpnt)
        // The image comes from item.country, not from the university name.
        countryUniversityIcon.setCountryImg(item.country)
    }
}
