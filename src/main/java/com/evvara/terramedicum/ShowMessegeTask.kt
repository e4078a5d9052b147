/*
 * Hides a shared dialog one second after the task runs.
 */
package com.evvara.terramedicum

import android.app.AlertDialog
import android.os.Handler
import kotlin.jvm.internal.Ref

class ShowMessegeTask(private val dialog: Ref.ObjectRef<AlertDialog>) : Runnable {
    override fun run() {
        // The element is read when the delay ends, so whichever dialog the reference holds at that
        // moment is the one hidden.
        Handler().postDelayed(Runnable {
            dialog.element.hide()
        }, 1000)
    }
}
