package com.ixvilin.app.net

import com.squareup.moshi.Moshi

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** Wires the shared OkHttp client (error, auth and retry interceptors) and builds the typed [IxvilinApi].
 *  Debug builds only add a BASIC logger, so no bodies are logged. */
object IxvilinClient {
    /**
     * One instance serves both error-body parsing and response conversion, so both use the same
     * adapters.
     */
    val moshi: Moshi =
        Moshi.Builder()
            .add(InstantAdapter)
            .add(CrestAdapter)
            .build()

    fun create(
        baseUrl: String,
        tokenProvider: TokenProvider,
        appVersion: String,
        debug: Boolean = false,
    ): IxvilinApi {
        // OkHttp runs application interceptors in the order added: ErrorInterceptor is outermost
        // and sees the final response, and RetryInterceptor receives the request after
        // AuthInterceptor has changed it. Each timeout bounds a single phase, not the whole call.
        val builder =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(ErrorInterceptor(moshi))
                .addInterceptor(AuthInterceptor(tokenProvider, "android/$appVersion"))
                .addInterceptor(RetryInterceptor())
        if (debug) {
            // Added last, so it sits innermost and logs every attempt that RetryInterceptor makes.
            builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
        }
        val client = builder.build()
        // Retrofit rejects a baseUrl that does not end in "/"; the relative paths in IxvilinApi are
        // resolved against it.
        val retrofit =
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
        return retrofit.create(IxvilinApi::class.java)
    }
}
