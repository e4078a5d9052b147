/*
 * Builds the add-new-case row. The constructor inflates its layout into itself, and addInfo must
 * then store YourCasesFragment and attach the click listener. After that, a tap on the root layout
 * calls that fragment's addNewCase.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.evvara.terramedicum.Main.Fragments.SecondOpinion.Fragmants.YourCasesFragment
import com.evvara.terramedicum.R

class AddNewCaseItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), View.OnClickListener {

    /**
     * Calling onAddBtnClicked before addInfo throws, because this lateinit is still unset.
     */
    lateinit var currFragment: YourCasesFragment
    var currContext: Context

    init {
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.add_new_case_layout, this, true)

        orientation = LinearLayout.VERTICAL
    }

    override fun onClick(v: View?) {
        if(v?.id == R.id.add_new_case_layout_root) {
            onAddBtnClicked()
        }
    }

    fun onAddBtnClicked()
    {
        currFragment.addNewCase()
    }

    fun addInfo(fromFragment: YourCasesFragment)
    {
        currFragment = fromFragment

        val add_btn = findViewById<ConstraintLayout>(R.id.add_new_case_layout_root)
        // If the inflated layout lacks this id, the safe call skips wiring and the row does
        // nothing on tap.
        add_btn?.setOnClickListener(this)
    }
}
