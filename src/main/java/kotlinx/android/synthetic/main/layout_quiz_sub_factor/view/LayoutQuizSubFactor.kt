package kotlinx.android.synthetic.main.layout_quiz_sub_factor.view

import android.view.View
import android.widget.TextView

import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.QuizFactorAnswerDataView

// The ids of layout_quiz_sub_factor that QuizSubFactorView uses, looked up on the view they are read from.
val View.curr_sub_factor_answer_data_cpnt: QuizFactorAnswerDataView get() = findViewById(R.id.curr_sub_factor_answer_data_cpnt)
val View.name_id: TextView get() = findViewById(R.id.name_id)
val View.sub_value_id: TextView get() = findViewById(R.id.sub_value_id)
