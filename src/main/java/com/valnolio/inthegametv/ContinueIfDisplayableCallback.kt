/*
 * Decides, after a trivia fetch, whether continueCommand runs; the throwable is ignored.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Trivia

internal class ContinueIfDisplayableCallback(private val options: InteractionOptions, private val continueCommand: (Trivia?) -> Unit): ((Trivia?, Throwable?) -> Unit) {

	override fun invoke(trivia: Trivia?, throwable: Throwable?) {
		// Continues unless hideAnswered is set and an answer exists; a null trivia continues,
		// since its answer reads as null.
		if (!options.hideAnswered || trivia?.answer == null) {
			this.continueCommand(trivia)
		}
	}
}
