/*
 * Completion callback for a submitted rating: it ends loading on the rating view, marks it done,
 * refreshes the stats for the chosen index, hides the timer, shows the user points, focuses the
 * close button and finally calls didAnswerRating.
 */
package com.valnolio.inthegametv.interaction

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Rating

internal class ITGRatingViewCompletion(
    private val ratingView: ITGRatingView,
    private val index: Int,
    private val rating: Rating
) : () -> Unit {
    override fun invoke() {
        ratingView.setIsLoading(false)
        ratingView.markDone()
        ratingView.updateStats(index)
        ratingView.setStats()
        ratingView.completed = true
        ratingView.timerView.visibility = View.GONE
        ratingView.findViewById<LinearLayout>(R.id.user_points).visibility = View.VISIBLE
        ratingView.findViewById<TextView>(R.id.closeButton).requestFocus()
        // A promotion already shown at the start is not shown again here.
        if (!rating.showPromotionAtStart()){
            ratingView.showPromotionIfNeeded(rating)
        }
        ratingView.didAnswerRating()
    }
}
