/*
 * Lets a host learn when the generated-patient view has been created.
 */
package com.evvara.terramedicum.Quiz.Fragments

import android.view.View

interface generatedPatientEvent {
    fun generatedPatientFinished(view: View)
}
