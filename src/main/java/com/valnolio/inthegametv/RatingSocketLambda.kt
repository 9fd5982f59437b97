/*
 * Declares only a read-only view property for each implementer to supply.
 */
package com.valnolio.inthegametv

/**
 * The socket listener that posts a RatingDisplayTask: the task shows the rating on its view.
 */
internal interface RatingSocketLambda {
    val view: ITGOverlayView
}
