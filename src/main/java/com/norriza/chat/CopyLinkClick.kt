/*
 * A no-argument callable that puts the given link on the system clipboard as plain text labelled
 * invite.
 */
package com.norriza.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

// Copies the invite link to the clipboard
private class CopyLinkClick(private val ctx: Context, private val link: String) : () -> Unit {
    /**
     * If the clipboard service lookup returns null, the safe call makes the click do nothing.
     */
    override fun invoke() { (ctx.getSystemService(ClipboardManager::class.java))?.setPrimaryClip(ClipData.newPlainText("invite", link)) }
}
