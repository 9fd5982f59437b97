/*
 * Converts the result of a BuyProductResponse request into a (response, error) callback and
 * reports any non-200 status as an Exception.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BuyProductCallback(val callback: (BuyProductResponse?, Throwable?) -> Unit) : Callback<BuyProductResponse> {
    override fun onFailure(call: Call<BuyProductResponse>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<BuyProductResponse>, response: Response<BuyProductResponse>) {
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            // A status such as 402 reaches the caller only as the text "402"; the error body is
            // not read.
            callback(null, Exception(response.code().toString()))
        }
    }
}
