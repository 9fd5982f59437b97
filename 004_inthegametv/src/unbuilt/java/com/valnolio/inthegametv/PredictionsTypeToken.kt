package com.valnolio.inthegametv

import com.google.gson.reflect.TypeToken

/**
 * The subclass captures List<Poll> so Gson can read the generic element type.
 */
class PredictionsTypeToken : TypeToken<List<Poll>>()
