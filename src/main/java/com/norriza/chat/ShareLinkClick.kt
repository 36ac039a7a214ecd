package com.norriza.chat

import android.content.Context
import android.content.Intent

// Shares the invite link through the system chooser
private class ShareLinkClick(private val ctx: Context, private val link: String) : () -> Unit {
    /**
     * The chooser lets the user pick any app that handles plain-text ACTION_SEND.
     */
    override fun invoke() { val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, link) }; ctx.startActivity(Intent.createChooser(send, "شارك الرابط")) }
}
