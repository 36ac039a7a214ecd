/*
 * Carries a failure message and the HTTP status code from Api responses.
 */
package com.norriza.chat

class ApiException(message: String, val status: Int) : Exception(message)
