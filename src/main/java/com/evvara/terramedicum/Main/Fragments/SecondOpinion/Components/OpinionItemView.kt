/*
 * Renders one OpinionItem as a card with author name or an anonymous label, time, university,
 * profile picture, opinion text, expandable findings and image lists, and a comma-joined diagnosis
 * line. addInfo stores the item, and the remove button's click hands that same item to the hosting
 * PatientFullViewActivity's removeOpinion. The view therefore has to live in that activity, which
 * is also cast to Activity for both list adapters. Ownership decides whether a tinted trash button
 * appears, and one fixed account id is handled apart and never gets that button.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Models.OpinionItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.ExpandableTextView
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.SecondNonScrollExpandableListView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import example.javatpoint.com.kotlincustomlistview.FactorListExpandableAdapter
import example.javatpoint.com.kotlincustomlistview.OpinionsImagesListExpandableAdapter

class OpinionItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), View.OnClickListener {

    /**
     * Set at the start of addInfo, before the remove listener is attached, so onClick always
     * removes the item this view shows.
     */
    lateinit var opinionInfo: OpinionItem
    lateinit var currContext: Context

    init {
        currContext = context

        LayoutInflater.from(context).inflate(R.layout.opinion_item_info, this, true)
        orientation = VERTICAL
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.remove_opinion_item -> {
                (context as PatientFullViewActivity).removeOpinion(opinionInfo)
            }
        }
    }

    fun addInfo(info: OpinionItem) {
        opinionInfo = info
        var isTemp = false
        var isMine = false

        // Opinions of this special account get no university and a fixed profile image
        if (info.accountInfo?.id == "jisdfhusjdfh6546876345serg") {
            isTemp = true
            isMine = false
        }
        else if (info.accountInfo?.id == AppManager.prefs.userId || (context as PatientFullViewActivity).userObj.id == AppManager.prefs.userId) {
            // Either the signed-in user wrote this opinion or the patient open in the activity
            // belongs to that user, so a patient's owner can remove any opinion except those of
            // the special account.
            isMine = true
            isTemp = false
        }

        if (isMine) {
            findViewById<ImageView>(R.id.remove_opinion_item).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.remove_opinion_item).setOnClickListener(this)

            // The trash icon is tinted with the activeTab colour and then used as the remove
            // button's background.
            val drawable = AppCompatResources.getDrawable(context, R.drawable.trash_can)
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrappedDrawable, ResourcesCompat.getColor(resources, R.color.activeTab, null))

            findViewById<ImageView>(R.id.remove_opinion_item).background = drawable
        }

        if (info.fullName.length > 0) { findViewById<MuliRegularTextView>(R.id.item_opinion_info_full_name).text = info.fullName }
        else { findViewById<MuliRegularTextView>(R.id.item_opinion_info_full_name).text = currContext.getString(R.string.anonymous) }

        findViewById<StandartRegularTextView>(R.id.item_opinion_info_date_text).text = info.time
        // The university row is hidden for the special account or when the text is empty, so no
        // blank line remains.
        if (isTemp == false && info.university.length > 0) {
            findViewById<StandartRegularTextView>(R.id.item_opinion_info_university).text = info.university
        }
        else {
            findViewById<StandartRegularTextView>(R.id.item_opinion_info_university).visibility = View.GONE
        }

        // The special account gets a fixed image key instead of its own id and account data.
        if (isTemp == false) { findViewById<ProfileImageView>(R.id.item_opinion_info_img).setImg(info.accountInfo?.id, info.accountInfo, size = 50) }
        else { findViewById<ProfileImageView>(R.id.item_opinion_info_img).setImg("dr_lex", null, size = 50) }

        findViewById<ExpandableTextView>(R.id.item_opinion_info_suggest_body_text).text = info.opinionText

        findViewById<SecondNonScrollExpandableListView>(R.id.item_opinion_info_findings_list_info).setAdapter(FactorListExpandableAdapter(currContext as Activity, info.anamnesis, "opinion"))

        // The arrows follow the state before the click: an expanded group, about to collapse,
        // shows the down arrow and a collapsed one shows the up arrow.
        findViewById<SecondNonScrollExpandableListView>(R.id.item_opinion_info_findings_list_info).setOnGroupClickListener { parent, v, groupPosition, id->
            val isExpand = parent.isGroupExpanded(groupPosition)

            val showDownImgSrc = v.findViewById<ImageView>(R.id.curr_patient_full_info_factors_full_show_down)
            val showUpImgSrc = v.findViewById<ImageView>(R.id.curr_patient_full_info_factors_full_show_up)

            if ( isExpand ) {
                showUpImgSrc.visibility = View.GONE
                showDownImgSrc.visibility = View.VISIBLE
            }
            else {
                showDownImgSrc.visibility = View.GONE
                showUpImgSrc.visibility = View.VISIBLE
            }
            // Returning false lets the ExpandableListView carry out its own expand or collapse
            // after the arrows change.
            false
        }

        // With no anamnesis entries the findings list is hidden altogether.
        if ( info.anamnesis.size == 0 ) { findViewById<SecondNonScrollExpandableListView>(R.id.item_opinion_info_findings_list_info).visibility = View.GONE }

        findViewById<SecondNonScrollExpandableListView>(R.id.item_opinion_info_images_list_info).setAdapter(OpinionsImagesListExpandableAdapter(currContext as Activity, info.images))

        findViewById<SecondNonScrollExpandableListView>(R.id.item_opinion_info_images_list_info).setOnGroupClickListener { parent, v, groupPosition, id->
            val isExpand = parent.isGroupExpanded(groupPosition)

            val showDownImgSrc = v.findViewById<ImageView>(R.id.curr_patient_full_info_opinion_image_full_show_down)
            val showUpImgSrc = v.findViewById<ImageView>(R.id.curr_patient_full_info_opinion_image_full_show_up)

            // Here a collapsed group, about to expand, gets the down arrow and an expanded one the
            // up arrow.
            if ( isExpand == false ) {
                showUpImgSrc.visibility = View.GONE
                showDownImgSrc.visibility = View.VISIBLE
            }
            else {
                showDownImgSrc.visibility = View.GONE
                showUpImgSrc.visibility = View.VISIBLE
            }
            // As above, false leaves the actual expand or collapse to the list itself.
            false
        }

        // Diagnoses ["X", "Y"] become "X, Y"; the comma is only added after the first entry.
        var diagnose = ""
        for (i in 0..info.diagnoses.size - 1) {
            if ( diagnose.length > 0 ) {
                diagnose += ", "
            }
            diagnose += info.diagnoses[i]
        }

        // With no diagnoses the loop adds nothing, so the empty-diagnosis string resource is shown
        // instead.
        if ( info.diagnoses.size == 0 ) {
            diagnose = context.getString(R.string.empty_opinion_diagnose)
        }

        findViewById<StandartRegularTextView>(R.id.item_opinion_info_suspected_dagnosis_list).text = diagnose
    }
}
