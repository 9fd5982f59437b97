/*
 * Uses a raw OkHttp callback and parses the body into DesignInfo with the supplied Gson, then
 * sends the result or any failure to one lambda.
 */
package com.valnolio.inthegametv.network

import com.google.gson.Gson
import java.io.IOException

class GetCommonKidoodleDesignInfoCallback(val callback: (DesignInfo?, Throwable?) -> Unit, val gson: Gson) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        callback(null, e)
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        try {
            // Any status is parsed; malformed JSON throws into the catch, while a missing body
            // yields null.
            callback(gson.fromJson(response.body?.string(), DesignInfo::class.java), null)
        } catch (e: Exception) {
            callback(null, e)
        }
    }
}
