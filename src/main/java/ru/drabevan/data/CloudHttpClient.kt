/*
 * Builds an OkHttpClient with fixed timeouts that attaches a bearer token supplied by a callback.
 */
package ru.drabevan.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

fun cloudHttpClient(accessToken: () -> String?): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(45, TimeUnit.SECONDS)
    .addInterceptor(BookCapabilitiesInterceptor)
    .addInterceptor { chain ->
        val request = chain.request().newBuilder()
        // Runs per request, so token changes apply at once; null sends no header.
        accessToken()?.let { request.header("Authorization", "Bearer $it") }
        chain.proceed(request.build())
    }.build()
