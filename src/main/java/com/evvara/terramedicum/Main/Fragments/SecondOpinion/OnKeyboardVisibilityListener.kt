/*
 * A single-method callback that receives a visibility flag, true when visible and false when not.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

interface OnKeyboardVisibilityListener {
    fun onVisibilityChanged(visible: Boolean)
}
