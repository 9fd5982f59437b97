/*
 * Casts a view to ITGTriviaAnswerView and gives null for any other view type.
 */
package com.valnolio.inthegametv.interaction

import android.view.View

internal object ITGTriviaViewAnswerFilter : Function1<View, ITGTriviaAnswerView?> {
    override fun invoke(view: View): ITGTriviaAnswerView? {
        return view as? ITGTriviaAnswerView
    }
}
