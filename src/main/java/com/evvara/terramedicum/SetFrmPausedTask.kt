/*
 * Runnable that clears the paused flag through AppManager.setFrmPaused(false).
 */
package com.evvara.terramedicum

object SetFrmPausedTask: Runnable {
    override fun run() {
        AppManager.setFrmPaused(false)
    }
}
