/*
 * Adapts a trivia fetch result to showTrivia, ignoring the throwable and passing a null trivia
 * through as is.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.Trivia

internal class CompleteDisplayInteractionCallback(private val showTrivia: (Trivia?) -> Unit): ((Trivia?, Throwable?) -> Unit) {

	override fun invoke(trivia: Trivia?, throwable: Throwable?) {
		this.showTrivia(trivia)
	}
}
