package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.Rating

import com.google.gson.reflect.TypeToken

/**
 * The subclass captures List<Rating> so Gson can read the generic element type.
 */
class RatingsTypeToken : TypeToken<List<Rating>>()
