/*
 * Builds Retrofit services for the API. Each newRequest call derives a client from one shared
 * OkHttp client and adds an interceptor for the bearer token. It then binds the service to
 * BASE_URL with Gson and RxJava 2 adapters. BASE_URL is read on each call, so changing it affects
 * only services created afterwards.
 */
package com.lorvolia.base.data.remote

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiManger {
    /**
     * The API server's address: a setting, read from the system property api.url, that runs and
     * tests point at their server.
     */
    var BASE_URL: String = System.getProperty("api.url") ?: "http://localhost:8080/api/"

    /**
     * Files (avatars and the like) are served under the API's assets path.
     */
    val BASE_URL_ASSETS: String
        get() = BASE_URL + "assets/"

    /**
     * Every request's client derives from this one, so they share its connections and threads.
     */
    private val baseClient = OkHttpClient()

    /**
     * A service of the API; a given session token goes with each of its requests.
     */
    fun <T> newRequest(service: Class<T>, token: String? = null): T {
        // A new builder per call keeps this token in this client's interceptor only, so services
        // made with other tokens are unaffected.
        val client = baseClient.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // With a null token no Authorization header is added. header replaces any value the
            // request already had.
            token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        // Retrofit rejects a base URL whose path doesn't end in "/", so a BASE_URL set without one
        // throws here.
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(service)
    }
}
