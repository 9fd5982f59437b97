/*
 * Gson type token for List<Poll>, so fromJson can build a typed list.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.*
import com.valnolio.inthegametv.interaction.*
import com.valnolio.inthegametv.utils.*

import com.google.gson.reflect.TypeToken

class PredictionsTypeToken : TypeToken<List<Poll>>()
