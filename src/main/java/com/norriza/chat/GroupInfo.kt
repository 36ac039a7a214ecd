package com.norriza.chat

/** A group's title, the current user's role in it, its member count and members. */
data class GroupInfo(
    val title: String,
    val myRole: String,
    val memberCount: Int,
    val members: List<GroupMember>
) {
    /** True only when the role is exactly `admin`. */
    val amAdmin: Boolean get() = myRole == "admin"
}
