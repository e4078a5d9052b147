/*
 * Each property calls findViewById on the view it is read from, every time it is read, so nothing
 * is cached and each read repeats the lookup. name_id also exists in the layout_quiz_sub_factor
 * package, so a file importing both packages must choose one.
 */
package kotlinx.android.synthetic.main.layout_quiz_factor.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.QuizFactorAnswerDataView

// The ids of layout_quiz_factor that QuizFactorView uses, looked up on the view they are read from.
val View.name_id: TextView get() = findViewById(R.id.name_id)
val View.container_id: ViewGroup get() = findViewById(R.id.container_id)
val View.curr_factor_answer_data_cpnt: QuizFactorAnswerDataView get() = findViewById(R.id.curr_factor_answer_data_cpnt)
val View.val_price_cont: View get() = findViewById(R.id.val_price_cont)
val View.specificity_info_cnt: TextView get() = findViewById(R.id.specificity_info_cnt)
val View.view2: View get() = findViewById(R.id.view2)
/**
 * Typed as ViewGroup so that callers can add or remove the sub-factor views without a cast of
 * their own.
 */
val View.sub_factors_cnt: ViewGroup get() = findViewById(R.id.sub_factors_cnt)
val View.curr_factor_title: TextView get() = findViewById(R.id.curr_factor_title)
val View.value_id: TextView get() = findViewById(R.id.value_id)
val View.price_id: TextView get() = findViewById(R.id.price_id)
