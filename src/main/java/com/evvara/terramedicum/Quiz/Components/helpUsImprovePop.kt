/*
 * Callbacks the host activity provides for closing the popup and choosing images.
 */
package com.evvara.terramedicum.Quiz.Components

interface helpUsImprovePop {
    fun closeHelpUsImprovePop()
    fun helpUsImprovePopUploadImageFromGalerey()
}
