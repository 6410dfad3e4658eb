package com.garberen.android.api

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.garberen.android.Application
import com.garberen.android.util.GsonHolder
import android.os.Handler
import android.os.Looper
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object ApiClient {
    private var retrofit: Retrofit? = null

    @JvmStatic
    fun getRetrofit(): Retrofit {
        // Built lazily and then reused; the base URL and client are read only on this first build,
        // so a server change takes effect only after reset(). The null check is not synchronized.
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(getOkHttpClient())
                    // Responses come back on the main thread, as Retrofit does on a device.
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .addConverterFactory(GsonConverterFactory.create(GsonHolder.get()))
                    .build()
        }
        return retrofit!!
    }

    @JvmStatic
    fun reset() {
        // Drops the cached instance so the next getRetrofit() rebuilds it with the current server
        // URL and settings.
        retrofit = null
    }

    private fun getBaseUrl(): String {
        val application = Application.getInstance()
        // serverUrl is appended to directly, so it must end with a slash for "api/" to form a
        // valid Retrofit base URL.
        return "${application.serverUrl}api/"
    }

    private fun getOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        // Level NONE keeps the interceptor in the chain but logs nothing, so request bodies and
        // tokens stay out of logs.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
        return OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(HeaderInterceptor)
                .build()
    }

    // Adds the app's identification headers to every outgoing request.
    private object HeaderInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            val builder = request.newBuilder()
            // Headers are recomputed per request, so a changed auth token or domain applies
            // without rebuilding the client.
            for (entry in Headers.getHeaders().entries) {
                builder.addHeader(entry.key, entry.value)
            }

            return chain.proceed(builder.build())
        }
    }
}
