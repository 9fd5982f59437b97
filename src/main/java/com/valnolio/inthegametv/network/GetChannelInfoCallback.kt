/*
 * Adapts a Retrofit StreamerInfo call to an (info, error) lambda and logs each failure under the
 * tag "ITGServiceManager" before reporting it.
 */
package com.valnolio.inthegametv.network

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetChannelInfoCallback(val callback: (StreamerInfo?, Throwable?) -> Unit) : Callback<StreamerInfo> {
    override fun onFailure(call: Call<StreamerInfo>, t: Throwable) {
        // Each message is logged separately, and a null message logs an empty line.
        Log.e("ITGServiceManager", t.message ?: "")
        Log.e("ITGServiceManager", t.localizedMessage ?: "")
        callback(null, t)
    }

    override fun onResponse(call: Call<StreamerInfo>, response: Response<StreamerInfo>) {
        if (response.code() == 200) {
            callback(response.body(), null)
        } else {
            Log.e("ITGServiceManager", response.code().toString())
            // Logs "none" when there is no error body, otherwise the string form of the error body
            // object.
            Log.e("ITGServiceManager", if (response.errorBody() == null) "none" else response.errorBody().toString() ?: "none")
            callback(null, Exception(response.code().toString()))
        }
    }
}
