/*
 * Builds a new OkHttpClient on every call, with 20s connect and 30s read timeouts and
 * AuthInterceptor attached.
 */
package com.norriza.chat

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object MediaLoaderClient : () -> OkHttpClient { override fun invoke(): OkHttpClient { return OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).addInterceptor(AuthInterceptor()).build() } }
