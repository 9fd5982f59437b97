/*
 * Delivers the List<Product> from a Retrofit call, or a Throwable, through one lambda.
 */
package com.valnolio.inthegametv.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetShopProductsCallback(val callback: (List<Product>?, Throwable?) -> Unit) : Callback<List<Product>> {
    /**
     * Transport failures keep their original Throwable type, while HTTP errors become plain
     * Exceptions.
     */
    override fun onFailure(call: Call<List<Product>>, t: Throwable) {
        callback(null, t)
    }

    override fun onResponse(call: Call<List<Product>>, response: Response<List<Product>>) {
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            callback(null, Exception(response.code().toString()))
        }
    }
}
