/*
 * A TextView that shows HTML text cut to trimLength characters with a "..See More" marker and
 * switches between the cut and the full text on each tap. The overridden setText keeps the full
 * text and its cut form, and the private setText then renders whichever one trim selects through
 * HtmlCompat. trimLength comes from the trim_length attribute, 120 by default, and setTrimLength
 * recomputes the cut form.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.evvara.terramedicum.R

class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    private var originalText: CharSequence? = null
    private var trimmedText: CharSequence? = null
    private var bufferType: BufferType? = null
    private var trim = true
    private var trimLength = 0

    companion object{
        /**
         * HTML markup appended to the cut text; it is parsed together with the rest of the text
         * when displayed, so its font tag styles it.
         */
        private const val ELLIPSIS: String = "<font color='#7F7F7F'> ..See More</font>"
        private const val DEFAULT_TRIM_LENGTH = 120
    }

    init {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView)
        trimLength = typedArray.getInt(
            R.styleable.ExpandableTextView_trim_length,
            DEFAULT_TRIM_LENGTH
        )
        typedArray.recycle()

        setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Flips the mode and renders again from the stored strings; the full text is never
                // fetched anew.
                trim = !trim
                setText()
                requestFocusFromTouch()
            }
        })

        gravity = Gravity.LEFT
    }

    private fun setText() {
        // toString() drops any spans on the stored text, so formatting comes only from the HTML
        // tags inside it.
        super.setText(
            HtmlCompat.fromHtml(getDisplayableText().toString(), HtmlCompat.FROM_HTML_MODE_LEGACY ),
            bufferType
        )
        gravity = Gravity.LEFT
    }

    private fun getDisplayableText(): CharSequence? {
        return if (trim) trimmedText else originalText
    }

    fun getOriginalText(): CharSequence? {
        return originalText
    }

    override fun setText(text: CharSequence, type: BufferType) {
        // originalText must be set first because getTrimmedText reads it rather than its argument.
        originalText = text
        trimmedText = getTrimmedText(text)
        bufferType = type
        setText()
        gravity = Gravity.LEFT
    }

    private fun getTrimmedText(text: CharSequence?): CharSequence? {
        return if (originalText != null && originalText!!.length > trimLength) {
            // Keeps trimLength + 1 characters, indices 0 to trimLength: with the default of 120, a
            // 200-character text shows its first 121 characters plus the marker, and text of 120
            // characters or fewer is kept whole.
            SpannableStringBuilder(originalText, 0, trimLength + 1).append(ELLIPSIS)
        } else {
            originalText
        }
    }

    fun setTrimLength(trimLength: Int) {
        this.trimLength = trimLength
        trimmedText = getTrimmedText(originalText)
        setText()
    }

    fun getTrimLength(): Int {
        return trimLength
    }
}
