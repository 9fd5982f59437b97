/*
 * Asks the overlay view to display the rating by its id under the type "rating" with the given
 * options.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Rating

internal class RatingDisplayTask(private val outer: RatingSocketLambda, private val rating: Rating, private val options: InteractionOptions): Runnable {
    override fun run() {
        outer.view.displayInteraction(rating.id, "rating", options)
    }
}
