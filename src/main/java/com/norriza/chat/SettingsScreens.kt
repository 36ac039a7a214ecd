package com.norriza.chat

import java.util.Locale
import org.json.JSONObject

// Reads a string from nested JSON objects along a path, falling back to def.
fun sStr(o: JSONObject?, path: String, def: String = ""): String {
    if (o == null) return def
    val parts = path.split('.')
    var cur: JSONObject = o
    for (i in 0 until parts.size - 1) cur = cur.optJSONObject(parts[i]) ?: return def
    return cur.optString(parts.last(), def)
}
// Reads a boolean from nested JSON objects along a path, falling back to def.
fun sBool(o: JSONObject?, path: String, def: Boolean): Boolean {
    if (o == null) return def
    val parts = path.split('.')
    var cur: JSONObject = o
    for (i in 0 until parts.size - 1) cur = cur.optJSONObject(parts[i]) ?: return def
    return cur.optBoolean(parts.last(), def)
}
// بناء شجرة JSON متداخلة من أجزاء المسار، والقيمة في أعمق مستوى
fun nest(path: String, value: Any): JSONObject {
    val parts = path.split('.')
    var inner = JSONObject().put(parts.last(), value)
    for (i in parts.size - 2 downTo 0) inner = JSONObject().put(parts[i], inner)
    return inner
}
// Returns the entry after current in order, wrapping around; unknown values start at the first entry.
fun cycle(current: String, order: List<String>): String {
    val i = order.indexOf(current); return order[(if (i < 0) 0 else i + 1) % order.size]
}
fun labelOf(value: String): String = when (value) {
    "everyone" -> "الكل"; "contacts" -> "جهات الاتصال"; "nobody" -> "محدش"
    "default" -> "الافتراضي"; "none" -> "بدون"; "system" -> "زي النظام"
    "light" -> "فاتح"; "dark" -> "داكن"; "chime" -> "رنة"; "note" -> "نغمة"
    else -> value
}
fun humanSize(bytes: Long): String {
    val kb = bytes / 1024.0
    return if (kb < 1024) "%.1f KB".format(java.util.Locale.US, kb)
    else "%.1f MB".format(java.util.Locale.US, kb / 1024.0)
}
