/*
 * Implements a dialog click listener as a singleton whose onClick does nothing.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {

    }
}
