package com.norriza.chat

/** خطوة إذن: مفتاحها وعنوانها وسببها، والإذن المطلوب إن وُجد. */
internal class Step(
    val key: String,
    val title: String,
    val reason: String,
    val perm: String?,
)
