/*
 * View that inflates the user result layout and passes a QuizResult to the FactorResultView inside
 * it.
 */
package com.evvara.terramedicum.Quiz.Components

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.R

@SuppressLint("ViewConstructor")
class UserResultView : LinearLayout {
    
    constructor(context: Context) : this(context, null)
    
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_user_result, this, true);
    }
    
    fun setQuizResult(result: QuizResult) {
        // The lookup needs the inflated layout to hold a FactorResultView with this id.
        findViewById<FactorResultView>(R.id.factor_result_comp_cnt).setQuizResult(result)
    }
    
}
