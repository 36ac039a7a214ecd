/*
 * Wraps the backend's group endpoints in suspend functions that run on the IO dispatcher with
 * Store.token. load merges a conversation's members endpoint with the conversations list, using
 * the list only to fill a blank title, a blank role or an empty roster. invite tries the create
 * response, then the invites list, then a link built from a code, reading each response through
 * inner. The add, remove, admin, rename and join calls let request failures reach the caller,
 * while load and invite turn them into fallbacks.
 */
package com.norriza.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Group roster, admin, rename and invite calls against the backend. */
object GroupApi {

    /**
     * Skips entries that are not objects or that have neither id nor user_id; display name falls
     * back to name, and role falls back to member when the key is absent.
     */
    internal fun parseMembers(arr: JSONArray): List<GroupMember> {
        val out = mutableListOf<GroupMember>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").ifBlank { o.optString("user_id") }
            if (id.isBlank()) continue
            out += GroupMember(
                id,
                o.optString("display_name").ifBlank { o.optString("name") },
                o.optString("username"),
                o.optString("role", "member")
            )
        }
        return out
    }

    /** Load the roster, the caller's role and the title from the conversation's
     *  members endpoint, filling whatever is missing from the conversation list. */
    suspend fun load(convId: String): GroupInfo = withContext(Dispatchers.IO) {
        val token = Store.token
        var title = ""; var myRole = ""; var count = 0
        var members: List<GroupMember> = emptyList()
        // A failed request becomes null here, so load goes on to the fallback instead of throwing.
        val direct = runCatching {
            Repo.api.get("/api/conversations/$convId/members", token)
        }.getOrNull()
        if (direct != null) {
            (direct.optJSONArray("members") ?: direct.optJSONArray("member_list"))
                ?.let { members = parseMembers(it) }
            myRole = direct.optString("my_role")
            // When member_count is missing this takes the parsed roster size, e.g. 3 for a
            // three-entry members array.
            count = direct.optInt("member_count", members.size)
            title = direct.optString("title")
        }
        // The conversations list is fetched only when something is still missing; each field below
        // is filled only if still blank, empty or zero, so values from the members endpoint win.
        if (members.isEmpty() || myRole.isBlank() || title.isBlank()) {
        val listed = runCatching { Repo.api.get("/api/conversations", token) }.getOrNull()
        val arr = listed?.optJSONArray("conversations")
        if (arr != null) {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id") != convId) continue
            val list = o.optJSONArray("member_list")
            if (list != null && members.isEmpty()) members = parseMembers(list)
            if (myRole.isBlank()) myRole = o.optString("my_role")
            if (count == 0) count = o.optInt("member_count", members.size)
            if (title.isBlank()) title = o.optString("title")
            // Stops at the first entry whose id matches convId.
            break
        }
        }
        }
        // A count still at zero, such as a member_count of 0, falls back to the roster size.
        GroupInfo(title, myRole, if (count > 0) count else members.size, members)
    }

    /** POST on the IO dispatcher; failures propagate to the caller. */
    private suspend fun post(path: String, body: JSONObject? = null): Unit =
        withContext(Dispatchers.IO) { Repo.api.post(path, body, Store.token) }

    suspend fun addMember(convId: String, username: String) =
        post("/api/groups/$convId/members",
            JSONObject().put("username", username))

    /**
     * Uses DELETE with the user id in the path, unlike addMember and setAdmin, which send a
     * username in the body.
     */
    suspend fun removeMember(convId: String, userId: String): Unit =
        withContext(Dispatchers.IO) {
            Repo.api.delete("/api/groups/$convId/members/$userId", Store.token)
        }

    suspend fun setAdmin(convId: String, username: String, make: Boolean) =
        post("/api/groups/$convId/admins",
            JSONObject().put("username", username).put("make", make))

    suspend fun rename(convId: String, title: String): Unit =
        withContext(Dispatchers.IO) {
            Repo.api.patch("/api/groups/$convId",
                JSONObject().put("title", title), Store.token)
        }

    /** Create an invite and return its link: the create response's
     *  `share_url`/`url`, else the one from the invites list, else a link built
     *  from the returned `code`; empty when none is available. */
    suspend fun invite(convId: String): String = withContext(Dispatchers.IO) {
        val token = Store.token
        // A failed create leaves made null, which linkOf and codeOf turn into empty strings, so
        // the list lookup still runs.
        val made = runCatching {
            Repo.api.post("/api/groups/$convId/invites", JSONObject(), token)
        }.getOrNull()
        var url = linkOf(made); var code = codeOf(made)
        if (url.isBlank()) {
            val list = runCatching {
                Repo.api.get("/api/groups/$convId/invites", token)
            }.getOrNull()
            url = linkOf(list)
            // A code from the create response is kept over one from the list.
            code = code.ifBlank { codeOf(list) }
        }
        // A built link is used only when neither response gave a share_url or url.
        if (url.isBlank() && code.isNotBlank())
            url = "https://nova.example/invite/$code"
        url
    }

    /**
     * Picks the invite object, else the first element of an invites array, else the response
     * itself, so nested, listed and flat responses all resolve; an empty invites array falls
     * through to the response.
     */
    private fun inner(o: JSONObject?): JSONObject? =
        o?.optJSONObject("invite")
            ?: o?.optJSONArray("invites")?.optJSONObject(0)
            ?: o

    internal fun linkOf(o: JSONObject?): String {
        // share_url is preferred; url is read only when share_url is blank.
        val i = inner(o) ?: return ""
        return i.optString("share_url").ifBlank { i.optString("url") }
    }

    internal fun codeOf(o: JSONObject?): String =
        inner(o)?.optString("code").orEmpty()

    /** Join a group by invite code. */
    suspend fun join(code: String) =
        post("/api/invites/$code/join")
}
