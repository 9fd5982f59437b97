package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.*
import com.valnolio.inthegametv.interaction.*
import com.valnolio.inthegametv.utils.*

/**
 * Prediction results and credits won may be null; polls and ratings never are.
 */
data class User (
        val name: String,
        val email: String,
        val token: String,
        val status: Int,
        val level: Int,
        var polls: Map<String, String>,
        var ratings: Map<String, String>,
        var predictionsResults: Map<String, PredictionResult>?,
        var amount_of_credits_won: Int?

)
