/*
 * One answer option of a poll, with its reward and totals.
 */
package com.valnolio.inthegametv.network

data class PollAnswer(
  val answer: String,
  val image: String?,
  val reward: Double,
  val isRewardSent: Boolean,
  val answerSending: Boolean,
  val totals: Int,
  val showImageOnly: Boolean?
)
