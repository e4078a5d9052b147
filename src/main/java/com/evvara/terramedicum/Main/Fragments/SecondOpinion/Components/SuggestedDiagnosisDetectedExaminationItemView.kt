/*
 * Shows one examination Factor as a row in an ArrayAdapter-backed list and reports the user's
 * answers to the hosting context, which is cast to both Activity and ExaminationItemEdit. addInfo
 * binds the row once. Based on the Factor's type, isOrder and possibleValues, it wires a value
 * picker dialog, plus/minus buttons, or a numeric measure field with a unit picker. Rows share
 * AppManager.examinationAnwerActivePos: a measure field sets it when it gains focus, and the unit
 * button, unit dialog and keyboard callback all read the Factor at that position. A global layout
 * listener detects the soft keyboard and toggles the activity's numeric slider and submit button;
 * it is added in addInfo or on reattach and removed on detach.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion.Components

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.OnKeyboardVisibilityListener
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliDisableRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.OpenSansRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONArray
import org.json.JSONObject

/**
 * The context passed in must be an Activity that also implements ExaminationItemEdit, since both
 * casts are made without checks. The class implements OnKeyboardVisibilityListener so its own
 * keyboard listener can call back into onVisibilityChanged.
 */
class SuggestedDiagnosisDetectedExaminationItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), View.OnClickListener, TextView.OnEditorActionListener, OnKeyboardVisibilityListener {


    /**
     * Runs 100 ms after the change, on a Handler tied to the calling thread's looper. On show,
     * only the row at the active position acts: it shows the activity's slider, hides the submit
     * button, and shows the unit button only when the active Factor has units. On hide, every row
     * that receives the callback hides the slider and shows the submit button again.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        Handler().postDelayed({
            if (visible) {
                if (AppManager.examinationAnwerActivePos == currPosition) {
                val layout =
                    (currContext as Activity).findViewById<ConstraintLayout>(R.id.numeric_value_select_slider)
                if (layout != null) layout.visibility = View.VISIBLE
                val button =
                    (currContext as Activity).findViewById<MuliDisableRoundedButton>(R.id.curr_your_case_edit_examination_submit)
                if (button != null) button.visibility = View.GONE

                val examination =
                    currParentAdapter?.getItem(AppManager.examinationAnwerActivePos) as Factor
                // Example: an active Factor with an empty units array hides the unit button, while
                // one with two units shows it.
                if (examination.units.length() == 0) {
                    val view =
                        (currContext as Activity).findViewById<StandartRegularTextView>(
                            R.id.numeric_value_select_unit
                        )
                    if (view != null) view.visibility = View.GONE
                } else {
                    val view =
                        (currContext as Activity).findViewById<StandartRegularTextView>(
                            R.id.numeric_value_select_unit
                        )
                    if (view != null) view.visibility = View.VISIBLE
                }
            }


            } else {
                val layout =
                    (currContext as Activity).findViewById<ConstraintLayout>(R.id.numeric_value_select_slider)
                if (layout != null) layout.visibility = View.GONE
                val button =
                    (currContext as Activity).findViewById<MuliDisableRoundedButton>(R.id.curr_your_case_edit_examination_submit)
                if (button != null) button.visibility = View.VISIBLE
            }
        }, 100)
    }


    /**
     * -1 means addInfo has not bound the row yet; setAnswer and the remove action send nothing
     * while it stays -1.
     */
    var currPosition: Int = -1
    /**
     * Stored on every addInfo call and read together with examinationAnwerActivePos to find the
     * Factor the unit controls act on, so it must be set before the unit or keyboard callbacks
     * run.
     */
    var currParentAdapter: ArrayAdapter<Factor>? = null
    /**
     * Holds the mode from the first addInfo call; addInfo itself branches on its mode argument,
     * where "dr_lex" hides the remove button.
     */
    var currMode = "standart"
    /**
     * Kept from the constructor and cast to Activity or ExaminationItemEdit wherever the row
     * reaches its host.
     */
    lateinit var currContext: Context

    /**
     * Inflates the row layout into this view, so plain findViewById calls resolve the row's own
     * children, while lookups through currContext as Activity reach views outside the list.
     */
    init {
        currContext = context
        LayoutInflater.from(context).inflate(R.layout.suspected_diagnose_examination_item, this, true)
        orientation = VERTICAL
    }

    /**
     * Set only by the first addInfo call; the click and editor handlers that read it are attached
     * in that same call.
     */
    lateinit var currItem: Factor

    /**
     * Makes addInfo bind only once, so a view keeps its first Factor, position and view setup on
     * later calls; onAttachedToWindow also reads it to decide whether to re-add the keyboard
     * listener.
     */
    var inited = false

    /**
     * Non-null while a listener is registered; setKeyboardVisibilityListener returns early when it
     * is set and onDetachedFromWindow clears it.
     */
    private var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null


    /**
     * Acts on the Factor at the shared active position, not on currItem. So whichever row last
     * bound the activity's unit button, the dialog offers the units of the measure field that last
     * gained focus.
     */
    fun onUnitBtnClick() {


        val examination = currParentAdapter?.getItem(AppManager.examinationAnwerActivePos) as Factor
        showMultiChoise(examination.units)


    }

    /**
     * Lists each entry's "unit" string in array order. After a pick, this row's unit label changes
     * only if this row is the active one; the labels of other rows are left as they are.
     */
    fun showMultiChoise(currList: JSONArray) {

        val list: ArrayList<String> = ArrayList()

        for (i in 0 until currList.length()) {
            val obj = currList.get(i) as JSONObject
            val item = obj.getString("unit")
            list.add(item)
        }

        val dialog = AlertDialog.Builder(currContext)
            .setTitle(R.string.set_opinion_title)
            .setNegativeButton(R.string.dismiss, null)
            .setSingleChoiceItems(list.toTypedArray(), -1) { dialog, which ->

                val blank_item_text = list[which]
                var curItemObj = JSONObject()

                // Scans every entry, so if two entries share the picked unit text, the later entry
                // is the one used.
                for (i in 0 until currList.length()) {
                    val obj = currList.get(i) as JSONObject
                    val item = obj.getString("unit")
                    if (item == blank_item_text) {
                        curItemObj = obj
                    }
                }


                // The unit is written to the Factor at the active position. The answer below is
                // reported for the active position, with that Factor's current answer and
                // isNormal.
                val examination = currParentAdapter?.getItem(AppManager.examinationAnwerActivePos) as Factor
                examination.unit = curItemObj.getString("unit")
                val tempObj = JSONObject()
                tempObj.put("unit", curItemObj.getString("unit"))
                (currContext as ExaminationItemEdit).setExaminationAnswer(AppManager.examinationAnwerActivePos, examination.answer, examination.isNormal, tempObj)

                if (currPosition == AppManager.examinationAnwerActivePos) {
                    val textView =
                        findViewById<StandartRegularTextView>(R.id.examination_tem_mesure_data_unit)
                    textView.text = curItemObj.getString("unit")
                }
                dialog.dismiss()
            }.create()

        dialog.show()
    }

    /**
     * Hides the keyboard twice. The first call hides it from whichever view has focus; with no
     * focused view the !! throws and the exception is swallowed. The second call hides it from
     * this row's measure field. Between them the window's soft input mode is set to always hidden,
     * and that setting remains on the activity window after this call returns.
     */
    fun onDoneBtnClick() {
        try {
            val focusedView: View =
                (currContext as Activity).currentFocus!!
            val inputMethodManager: InputMethodManager =
                currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                focusedView.windowToken,
                0
            )
        } catch (ignored: Exception) {
        }
        (currContext as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val measure = findViewById<EditText>(R.id.examination_tem_mesure_data)
        val imm =
            (currContext as Activity).getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(measure.windowToken, 0)


    }

    /**
     * Every answer action except remove is ignored once currItem.deleted is non-zero, so a removed
     * row can only be restored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.examination_item_cancel_image -> removeDetectedExaminationSelectedDiagnose()
            R.id.examination_item_text_combo -> {
                when {
                    currItem.deleted == 0 -> {
                        showMultiChoise()
                    }
                }
            }
            // The answer "?" is skipped when addInfo restores plus/minus highlights, so neither
            // button is lit for an unknown answer.
            R.id.examination_item_unknown_answer -> {
                if (currItem.deleted == 0) {
                    val obj = JSONObject()
                    obj.put("prob", "1")
                    obj.put("mandatory", "1")
                    setAnswer("?", 1, "", obj)
                }
            }

            R.id.examination_item_text_minus -> {
                if (currItem.deleted == 0) {
                    plusminusClikced("minus", true)
                }
            }
            R.id.examination_item_text_plus -> {
                if (currItem.deleted == 0) {
                    plusminusClikced("plus", true)
                }
            }
        }
    }

    /**
     * Lights the chosen button blue and the other gray and hides the separator, then derives the
     * answer and isNormal. For a measure Factor, plus gives ("1", 0) and minus gives ("0", 1). For
     * any other type, plus gives ("1", 0) and minus gives ("-1", 1). The answer is reported only
     * when shot is true; addInfo passes false to repaint a stored answer without sending it.
     */
    fun plusminusClikced(mode: String, shot: Boolean = false) {
        findViewById<View>(R.id.examination_item_text_plus_minus_separator)?.visibility = View.GONE
        if (mode == "minus") {
            findViewById<OpenSansRegularTextView>(R.id.examination_item_text_minus)?.background =
                ContextCompat.getDrawable(
                    currContext,
                    R.drawable.rounded_corners_blue
                )
            findViewById<OpenSansRegularTextView>(R.id.examination_item_text_plus)?.background =
                ContextCompat.getDrawable(
                    currContext,
                    R.drawable.rounded_corners_examiation_gray
                )
        } else {
            findViewById<OpenSansRegularTextView>(R.id.examination_item_text_plus)?.background =
                ContextCompat.getDrawable(
                    currContext,
                    R.drawable.rounded_corners_blue
                )
            findViewById<OpenSansRegularTextView>(R.id.examination_item_text_minus)?.background =
                ContextCompat.getDrawable(
                    currContext,
                    R.drawable.rounded_corners_examiation_gray
                )
        }

        var isNormal = 0
        var ans = "1"
        if (currItem.type == "measure") {
            ans = if (mode != "minus") "1" else {
                isNormal = 1
                "0"
            }
        } else {
            ans = if (mode != "minus") {
                isNormal = 0
                "1"
            } else {
                isNormal = 1
                "-1"
            }
        }
        if (shot) {
            setAnswer(ans, isNormal)
        }

    }

    /**
     * Lists the "value" text of each entry in currItem.possibleValues; an empty array gives a
     * dialog with no choices. A pick reports the entry's "id" as the answer with its "is_normal"
     * flag, then shows the picked text on the combo. addInfo does the reverse lookup, matching the
     * stored answer against "id".
     */
    fun showMultiChoise() {
        val list: ArrayList<String> = ArrayList()

        val currList: JSONArray = currItem.possibleValues
        if (currList.length() > 0) {
            for (i in 0 until currList.length()) {
                val obj = currList.get(i) as JSONObject
                val item = obj.getString("value")
                list.add(item)
            }
        }
        val dialog = AlertDialog.Builder(currContext)
            .setTitle(R.string.set_opinion_title)
            .setNegativeButton(R.string.dismiss, null)
            .setSingleChoiceItems(list.toTypedArray(), -1) { dialog, which ->

                val blank_item_text = list[which]

                // Every entry whose value equals the picked text is reported, so duplicate values
                // send one answer per match, in array order.
                for (i in 0 until currList.length()) {
                    val obj = currList.get(i) as JSONObject
                    val item = obj.getString("value")
                    if (item == blank_item_text) {
                        val curItemObj = obj
                        setAnswer(curItemObj.getString("id"), curItemObj.getInt("is_normal"))
                    }
                }
                val textView = findViewById<OpenSansRegularTextView>(R.id.examination_item_text_combo)
                textView?.text = blank_item_text
                dialog.dismiss()
            }.create()

        dialog.show()
    }


    /**
     * Toggles removal. deleted == 0 passes 1 to ask for removal, and any other value passes 0,
     * which is the restore offered by the revert icon that addInfo sets on deleted rows.
     */
    fun removeDetectedExaminationSelectedDiagnose() {
        if (currPosition != -1) {
            if (currItem.deleted == 0) {
                (currContext as ExaminationItemEdit).onExaminationItemRemove(currPosition, 1)
            } else {
                (currContext as ExaminationItemEdit).onExaminationItemRemove(currPosition, 0)
            }
        }
    }

    /**
     * Reports for this row's own position, unlike the unit dialog, which reports for the active
     * position.
     */
    fun setAnswer(answer: String, isNormal: Int, measure: String = "", addParams: JSONObject? = null) {
        if (currPosition != -1) {
            (currContext as ExaminationItemEdit).setExaminationAnswer(
                currPosition,
                answer,
                isNormal,
                addParams
            )
        }
    }

    /**
     * The view's params must be LinearLayout.LayoutParams, or the cast throws. At density 2.75,
     * 18 dp becomes 50 px, and at density 0.75, 8 dp becomes 6 px.
     */
    fun setMarginsInDp(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        if (view.layoutParams is MarginLayoutParams) {
            // Margins are scaled by the exact density and rounded to whole pixels
            val scale = view.context.resources.displayMetrics.density
            val p = view.layoutParams as LayoutParams
            p.topMargin = (top * scale + 0.5f).toInt()
            p.marginStart = (left * scale + 0.5f).toInt()
            p.leftMargin = (left * scale + 0.5f).toInt()
            p.marginEnd = (right * scale + 0.5f).toInt()
            p.rightMargin = (right * scale + 0.5f).toInt()
            p.bottomMargin = (bottom * scale + 0.5f).toInt()
            view.layoutParams = p
            view.requestLayout()
        }
    }

    /**
     * On Done, the stored answer, isNormal and unit are first reported unchanged, and then
     * submitValue sends the typed text as the value. The method returns true for every action id,
     * so the field consumes all editor actions, not only Done.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                val addParams = JSONObject()
                addParams.put("unit", currItem.unit)
                (currContext as ExaminationItemEdit).setExaminationAnswer(
                    currPosition,
                    currItem.answer,
                    currItem.isNormal,
                    addParams
                )
                submitValue(v)
            }
        }
        return true
    }


    /**
     * Hides the keyboard from the measure field and clears focus inside this row, so the field's
     * focus listener from addInfo runs its focus-lost branch if the field held focus. It then
     * writes the text back into the field and reports it through setExaminationAnswerVal for this
     * row's position.
     */
    fun submitValue(textView: TextView?) {

        val measure = findViewById<View>(R.id.examination_tem_mesure_data) as EditText

        val imm =
            currContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(measure.windowToken, 0)
        clearFocus()
        measure.setText(textView?.text)
        if (currPosition != -1) {
            (currContext as ExaminationItemEdit).setExaminationAnswerVal(currPosition, textView?.text.toString())
        }

    }

    /**
     * The view's params must be ConstraintLayout.LayoutParams, or the cast throws. Example:
     * density 2.75 truncates to 2, so 8 dp becomes 16 px; density 0.75 truncates to 0, so every
     * margin becomes 0.
     */
    fun setMarginsConstrainInDp(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        if (view.layoutParams is MarginLayoutParams) {
            // Density is truncated to a whole factor before scaling
            val scale = view.context.resources.displayMetrics.density.toInt()
            val p = view.layoutParams as ConstraintLayout.LayoutParams
            p.topMargin = top * scale
            p.marginStart = left * scale
            p.leftMargin = left * scale
            p.marginEnd = right * scale
            p.rightMargin = right * scale
            view.layoutParams = p
            view.requestLayout()
        }
    }


    /**
     * Every call registers the keyboard listener if none is set, stores the adapter, points the
     * activity's unit button at this row and hides the activity's done button. Only the first call
     * binds the Factor. The answer area is chosen in this order: isOrder == 1 hides it; otherwise
     * non-empty possibleValues give the combo picker; otherwise a type other than order gets the
     * plus and minus buttons.
     */
    fun addInfo(info: Factor, position: Int, mode: String, adapter: ArrayAdapter<Factor>) {
        setKeyboardVisibilityListener(this)
        currParentAdapter = adapter
        (currContext as Activity).findViewById<StandartRegularTextView>(R.id.numeric_value_select_unit)
            .setOnClickListener { onUnitBtnClick() }
        (currContext as Activity).findViewById<StandartRegularTextView>(R.id.numeric_value_select_done)
            .visibility = View.GONE

        if (!inited) {
            inited = true
            currMode = mode
            currItem = info
            currPosition = position
            val infoText = findViewById<OpenSansRegularTextView>(R.id.examination_item_text)
            infoText.text = info.showText

            // An order Factor with isNormal 1 shows the combo. A stored answer that is not a
            // number, such as "high", is shown in patient_factor_item_value; an empty or numeric
            // answer such as "12" shows the normal label instead. Any other isNormal clears the
            // background and hides the answer area with INVISIBLE, so the area keeps its space.
            if (info.type == "order") {
                if (info.isNormal == 1) {
                    findViewById<OpenSansRegularTextView>(R.id.examination_item_text_combo)?.visibility = View.VISIBLE
                    if (info.answer.length > 0 && info.answer.toIntOrNull() == null) {
                        findViewById<MuliRegularTextView>(R.id.patient_factor_item_value).text = info.answer
                    } else {
                        findViewById<OpenSansRegularTextView>(R.id.examination_item_text_combo)?.text = context.getString(R.string.normal)
                    }

                } else {
                    findViewById<ConstraintLayout>(R.id.examination_item_root).background = null
                    findViewById<ConstraintLayout>(R.id.examination_item_answer_root).visibility = View.INVISIBLE
                }


            }
            // A deleted row swaps the cancel icon for the tinted revert icon and uses the deleted
            // background, matching the restore that removeDetectedExaminationSelectedDiagnose
            // sends for it.
            if (info.deleted > 0) {
                val unwrappedDrawable = AppCompatResources.getDrawable(currContext, R.drawable.icon_revert)
                val wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable!!)
                DrawableCompat.setTint(wrappedDrawable, ResourcesCompat.getColor(resources, R.color.colorRevert, null))
                findViewById<ImageView>(R.id.examination_item_cancel_image).setImageBitmap(null)
                findViewById<ImageView>(R.id.examination_item_cancel_image).background = unwrappedDrawable
                val layout = findViewById<ConstraintLayout>(R.id.examination_item_root)
                layout.background =  ContextCompat.getDrawable(
                    currContext,
                    R.drawable.rounded_corners_white_deleted)
            }
            // A Factor with a non-empty orderId is indented: 18 dp on the left against 8 dp on the
            // other sides.
            if (info.orderId.length > 0) {
                setMarginsInDp(findViewById<View>(R.id.examination_item_root), 18, 8, 8, 8)
            }

            // A measure Factor shows its stored answerVal and unit in an editable field; pressing
            // Done in the field goes through onEditorAction.
            if (info.type == "measure") {
                findViewById<EditText>(R.id.examination_tem_mesure_data).setText(info.answerVal)
                findViewById<EditText>(R.id.examination_tem_mesure_data).visibility = View.VISIBLE
                findViewById<StandartRegularTextView>(R.id.examination_tem_mesure_data_unit).visibility = View.VISIBLE
                findViewById<StandartRegularTextView>(R.id.examination_tem_mesure_data_unit).text = info.unit
                findViewById<EditText>(R.id.examination_tem_mesure_data).setOnEditorActionListener(this)
                findViewById<EditText>(R.id.examination_tem_mesure_data).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        // The active position is set first, because the unit button wiring, the
                        // host callback and the units check below all depend on it. The host is
                        // then told that editing began, with the value 1.
                        AppManager.examinationAnwerActivePos = currPosition
                        (currContext as Activity).findViewById<StandartRegularTextView>(R.id.numeric_value_select_unit)
                            ?.setOnClickListener { onUnitBtnClick() }
                        (currContext as ExaminationItemEdit).onExaminationItemMeasureEdit(currPosition, 1)
                        val layout =
                            (currContext as Activity).findViewById<ConstraintLayout>(R.id.numeric_value_select_slider)
                        if (layout != null) layout.visibility = View.VISIBLE
                        val button =
                            (currContext as Activity).findViewById<MuliDisableRoundedButton>(R.id.curr_your_case_edit_examination_submit)
                        if (button != null) button.visibility = View.GONE

                        val examination =
                            currParentAdapter?.getItem(AppManager.examinationAnwerActivePos) as Factor
                        if (examination.units.length() == 0) {
                            val view =
                                (currContext as Activity).findViewById<StandartRegularTextView>(
                                    R.id.numeric_value_select_unit
                                )
                            if (view != null) view.visibility = View.GONE

                        } else {
                            val view =
                                (currContext as Activity).findViewById<StandartRegularTextView>(
                                    R.id.numeric_value_select_unit
                                )
                            if (view != null) view.visibility = View.VISIBLE
                        }


                    } else {
                        (currContext as ExaminationItemEdit).onExaminationItemMeasureEdit(currPosition, 0)
                        // After the host is told that editing ended, with the value 0, the slider
                        // is hidden and the submit button is shown again.
                        val layout =
                            (currContext as Activity).findViewById<ConstraintLayout>(R.id.numeric_value_select_slider)
                        if (layout != null) layout.visibility = View.GONE
                        val button =
                            (currContext as Activity).findViewById<MuliDisableRoundedButton>(R.id.curr_your_case_edit_examination_submit)
                        if (button != null) button.visibility = View.VISIBLE
                    }
                }

            }
            if (info.isOrder == 1) {
                findViewById<ConstraintLayout>(R.id.examination_item_answer_root).visibility = View.GONE
            } else if (info.possibleValues.length() > 0) {
                findViewById<OpenSansRegularTextView>(R.id.examination_item_text_combo)?.visibility = View.VISIBLE
                findViewById<OpenSansRegularTextView>(R.id.examination_item_text_combo)?.setOnClickListener(this)

                // A stored answer holds a possibleValues id, and the value text of the matching
                // entry is shown. An answer that matches no id leaves the combo text as it is in
                // the layout.
                if (info.answer != "") {
                    val currList: JSONArray? = currItem.possibleValues
                    for (i in 0 until currList!!.length()) {
                        val obj = currList.get(i) as JSONObject
                        val item = obj.getString("value")
                        val idItem = obj.getString("id")
                        if (idItem == info.answer) {
                            findViewById<OpenSansRegularTextView>(R.id.examination_item_text_combo)?.text = item
                        }
                    }
                }
            } else if (info.type != "order") {
                findViewById<OpenSansRegularTextView>(R.id.examination_item_text_combo)?.visibility = View.GONE
                findViewById<OpenSansRegularTextView>(R.id.examination_item_text_minus)?.setOnClickListener(this)
                findViewById<OpenSansRegularTextView>(R.id.examination_item_text_plus)?.setOnClickListener(this)

                // Restores the highlight without reporting it. A positive answer lights plus; zero
                // or a negative answer lights minus. So "1" lights plus, while "0" and "-1" both
                // light minus. An empty answer or "?" leaves both buttons as laid out.
                if (info.answer != "" && info.answer != "?") {
                    val number: Int = info.answer.toInt()
                    if (number > 0) {
                        plusminusClikced("plus")
                    } else {
                        plusminusClikced("minus")
                    }
                }
            }

            // In "dr_lex" mode the row cannot be removed. Non-order rows instead get the unknown
            // answer button.
            if (mode == "dr_lex") {

                findViewById<ImageView>(R.id.examination_item_cancel_image).visibility = View.GONE
                if (info.type != "order") {
                    findViewById<StandartRegularTextView>(R.id.examination_item_unknown_answer).visibility = View.VISIBLE
                    findViewById<StandartRegularTextView>(R.id.examination_item_unknown_answer)?.setOnClickListener(this)
                }

            } else {
                findViewById<ImageView>(R.id.examination_item_cancel_image)?.setOnClickListener(this)
            }


        }

    }



    /**
     * A row keeps one global layout listener on the first child of the content view while it is
     * attached; onDetachedFromWindow removes it. The threshold is 100 dp, plus 48 dp on API 21 and later. At
     * density 3, 148 dp gives 444 px.
     */
    private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        // Returning early keeps one listener per row across repeated addInfo calls.
        if (keyboardListener != null) return
        // Listens on the first child of the activity's content view; onDetachedFromWindow looks up
        // the same view to remove the listener.
        val parentView = ((currContext as Activity).findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        keyboardListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            // Remembers the last reported state, so the callback fires only when that state flips,
            // not on every layout pass.
            private var alreadyOpen = false
            private val defaultKeyboardHeightDP = 100
            private val EstimatedKeyboardDP = defaultKeyboardHeightDP + if (Build.VERSION.SDK_INT >= 21) 48 else 0
            private val rect = Rect()
            override fun onGlobalLayout() {
                // The keyboard counts as shown when the visible frame shrinks by at least the estimated keyboard height
                val estimatedKeyboardHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP.toFloat(), parentView.resources.displayMetrics
                ).toInt()
                parentView.getWindowVisibleDisplayFrame(rect)
                // Example at density 3: a root 2400 px tall with a visible frame 1500 px tall
                // gives a 900 px difference, which is at least 444 px, so the keyboard counts as
                // shown. A 100 px difference left by the system bars does not.
                val heightDiff = parentView.rootView.height - (rect.bottom - rect.top)
                val isShown = heightDiff >= estimatedKeyboardHeight
                if (isShown == alreadyOpen) {
                    return
                }
                alreadyOpen = isShown
                onKeyboardVisibilityListener.onVisibilityChanged(isShown)
            }
        }
        parentView.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }

    /**
     * Re-adds the listener that a detach removed, but only for a row that addInfo has already
     * bound.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (inited) setKeyboardVisibilityListener(this)
    }

    /**
     * Removes the listener from the same content child and clears the field, so a later attach or
     * addInfo call can register again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        keyboardListener?.let {
            ((currContext as Activity).findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
                .viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        keyboardListener = null
    }


}
