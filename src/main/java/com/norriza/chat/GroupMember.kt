/*
 * Holds a group member's id, name, username and role; members with identical fields compare equal.
 */
package com.norriza.chat

data class GroupMember(
    val id: String,
    val name: String,
    val username: String,
    val role: String
)
