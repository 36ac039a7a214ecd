/*
 * Adds a Bearer Authorization header built from Store.token to each request when the token is
 * non-null, otherwise sends the request unchanged.
 */
package com.norriza.chat

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor { @Throws(IOException::class) override fun intercept(chain: Interceptor.Chain): Response { val req = Store.token?.let { chain.request().newBuilder().header("Authorization", "Bearer $it").build() } ?: chain.request(); return chain.proceed(req) } }
