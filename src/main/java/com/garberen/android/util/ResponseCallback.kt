/*
 * Adapts two lambdas to a Retrofit Callback: any HTTP response, even an error status, reaches
 * onSuccess, and thrown failures reach onError.
 */
package com.garberen.android.util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResponseCallback<T>(private val onSuccess: (Response<T>) -> Unit,
                          private val onError: (Throwable) -> Unit) : Callback<T> {

    override fun onResponse(call: Call<T>?, response: Response<T>) {
        onSuccess(response)
    }

    override fun onFailure(call: Call<T>?, t: Throwable) {
        onError(t)
    }
}
