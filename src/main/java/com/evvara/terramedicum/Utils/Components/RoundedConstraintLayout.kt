/*
 * A ConstraintLayout subclass with only a context constructor and no added behaviour.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context

import androidx.constraintlayout.widget.ConstraintLayout

class RoundedConstraintLayout(context: Context) : ConstraintLayout(context)
