/*
 * Callable run once a rating answer has been handled: it ends loading, marks the view done,
 * updates and shows the stats for answer index i, hides the timer, shows the points row and moves
 * focus to the close button.
 */
package com.valnolio.inthegametv.interaction

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Rating

internal class ITGRatingViewConfigureDone(
        private val itgRatingView: ITGRatingView,
        private val i: Int,
        private val rating: Rating
) : () -> Unit {

    override fun invoke() {
        itgRatingView.setIsLoading(false)
        itgRatingView.markDone()
        itgRatingView.updateStats(i)
        itgRatingView.setStats()
        itgRatingView.completed = true
        itgRatingView.timerView.visibility = View.GONE
        itgRatingView.findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
        itgRatingView.findViewById<TextView>(R.id.closeButton).requestFocus()
        // A rating whose promotion is shown at the start does not offer it again here.
        if (!rating.showPromotionAtStart()) {
            itgRatingView.showPromotionIfNeeded(rating)
        }
        itgRatingView.didAnswerRating()
    }
}
