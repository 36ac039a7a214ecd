/*
 * Switches the first user to code login, then the second to password, and returns the second
 * call's response.
 */
package com.norriza.chat

import org.json.JSONObject

internal suspend fun replacePasswordNumber(fromUserId: String, toUserId: String): JSONObject {
    Repo.setLoginMode(fromUserId, "code")
    return Repo.setLoginMode(toUserId, "password")
}
