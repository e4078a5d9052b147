/*
 * A vertical row that shows one suggested diagnosis. It inflates the diagnosis layout into itself.
 * addInfo fills in the text and either wires up the remove icon or hides it. A click on that icon
 * sends the row's stored position to the hosting DiagnosisSuggestActivity, so addInfo must run
 * before a removal can do anything.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.evvara.terramedicum.Main.Fragments.SecondOpinion.DiagnosisSuggestActivity
import com.evvara.terramedicum.Models.SuggestDiagnosItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

class SuggestedDiagnosisItemView:LinearLayout, View.OnClickListener {
    /**
     * Stays -1 until addInfo sets it, and onRemoveClicked does nothing while it is -1.
     */
    var currPosition=-1
    lateinit var currContext:Context
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        currContext=context
        LayoutInflater.from(context).inflate(R.layout.suspected_diagnose_item_info, this, true)

        this@SuggestedDiagnosisItemView.orientation = LinearLayout.VERTICAL
    }

    override fun onClick(view: View?) {
       when(view?.id){
           R.id.suspected_diagnoseis_item_diagnose_remove->onRemoveClicked()
       }
    }
    fun onRemoveClicked(){
        // The view's context must be a DiagnosisSuggestActivity, because any other context makes
        // this cast throw.
        if(currPosition!=-1)
        (currContext as DiagnosisSuggestActivity).onDiagnoseItemRemove(currPosition)
    }

    public fun addInfo(info: SuggestDiagnosItem, position: Int){
        currPosition=position
       val diagnoseText= findViewById<MuliRegularTextView>(R.id.suspected_diagnoseis_item_diagnose_text)
        diagnoseText.setText(info.text)
        // Only editable items get a remove listener; for uneditable items the icon is taken out of
        // the layout with GONE.
        if(!info.isUneditble){
           val dellBtn= findViewById<ImageView>(R.id.suspected_diagnoseis_item_diagnose_remove)
            dellBtn?.setOnClickListener(this@SuggestedDiagnosisItemView)
        }else{
            val dellBtn= findViewById<ImageView>(R.id.suspected_diagnoseis_item_diagnose_remove)
            dellBtn.visibility=View.GONE
        }
    }

}
