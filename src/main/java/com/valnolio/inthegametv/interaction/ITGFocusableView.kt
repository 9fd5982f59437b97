/*
 * Declares a view that can report which child should take focus first.
 */
package com.valnolio.inthegametv.interaction

import android.view.View

interface ITGFocusableView {
    fun getInitialFocusView(): View
}
