package com.torrania.crm.api

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One OkHttp client for the whole app: the Retrofit [service] and the raw calls of
 * MessagesPoller and SecurityEventLogger.
 *
 * Setting the system property [ORIGIN_PROPERTY] (for example `http://127.0.0.1:8080`) sends
 * every request to that origin instead of the host the code names; without it they stay.
 */
object ApiClient {

    const val ORIGIN_PROPERTY = "crm.api.origin"
    private const val BASE_URL = "https://crm-backend.example/"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request()
                val origin = System.getProperty(ORIGIN_PROPERTY)?.toHttpUrlOrNull()
                    ?: return@addInterceptor chain.proceed(req)
                val url = req.url.newBuilder()
                    .scheme(origin.scheme).host(origin.host).port(origin.port).build()
                chain.proceed(req.newBuilder().url(url).build())
            }
            .build()
    }

    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun okHttpRaw(): OkHttpClient = client

    fun bearer(token: String): String = "Bearer $token"
}
