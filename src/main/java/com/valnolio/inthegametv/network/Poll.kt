/*
 * Poll data from the network, with rules for when to show points and a promotion.
 */
package com.valnolio.inthegametv.network

import kotlin.random.Random

data class Poll(
  val name: String,
  val id: String,
  val question: String,
  val questionType: String,
  val type: String,
  val image: String,
  val time_limit: Long,
  val viewType: String,
  val status: String,
  val showPoints: Boolean?,
  val answers: List<PollAnswer>,
  val prizes: List<Promotion>?,
  val is_wager: Boolean?,
  val expoints: String
) {
  /**
   * A null showPoints counts as false, and a wager (is_wager true) hides points.
   */
  fun shouldShowPoints() = (showPoints ?: false) && is_wager != true

  /**
   * A new random prize is drawn on every read, so two reads may differ; the result is null only
   * when prizes is null or empty.
   */
  val promotion: Promotion? get() = prizes?.randomOrNull(Random)

  fun showPromotionAtStart(): Boolean = promotion != null
}
