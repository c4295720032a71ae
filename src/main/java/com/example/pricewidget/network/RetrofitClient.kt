/*
 * Builds one shared Retrofit client that maps GET prices to a raw Gson JsonObject. The base URL is
 * read once, when the object is first used, so the system property must be set before that.
 */
package com.example.pricewidget.network

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface PriceApi {
    @GET("prices")
    fun getPricesCall(): Call<JsonObject>
}

object RetrofitClient {
    /** The price server; the system property pricewidget.api.url points it elsewhere. */
    private val baseUrl: String = System.getProperty("pricewidget.api.url", "http://localhost:8080/")

    val api: PriceApi by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PriceApi::class.java)
    }
}
