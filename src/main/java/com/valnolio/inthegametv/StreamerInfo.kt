package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.*
import com.valnolio.inthegametv.interaction.*
import com.valnolio.inthegametv.utils.*

/**
 * Polls, ratings and trivias are reassignable; only trivias may be null.
 */
data class StreamerInfo(
    val name: String,
    val broadcaster_id: String,
    val id: String,
    val offers: List<Offer>,
    var polls: List<Poll>,
    var ratings: List<Rating>,
    var trivias: List<Rating>?,
    val injections: List<Injection>,
    val clocks: List<Clock>
)
