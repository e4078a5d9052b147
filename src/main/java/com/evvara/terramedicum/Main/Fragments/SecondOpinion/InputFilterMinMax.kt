package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets a field take only a whole number from min to max: an edit whose result falls outside the
 * range, or is not a number, is dropped.
 */
class InputFilterMinMax(min: String, max: String) : InputFilter {
    private val min = min.toInt()
    private val max = max.toInt()

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The text the field would hold after this edit.
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        val input = result.toIntOrNull()
        if (input != null && input >= min && input <= max) {
            return null
        }
        return ""
    }
}
