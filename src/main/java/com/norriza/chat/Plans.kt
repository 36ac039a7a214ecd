package com.norriza.chat

/**
 * An empty or blank line always counts as delivered by the app.
 */
object Plans {

    /** أجزاء كلمات تدلّ على خطط لم تُبنَ بعد؛ الجزء يلتقط كلّ صيغ الكلمة. */
    private val notYet = listOf(
        "جدول", "schedul",
        "تحليل", "analytic",
        "زيار", "visit",
    )

    /** صحيح إن لم يذكر السطر أيّاً من هذه الخطط، دون اعتبار لحالة الأحرف. */
    fun deliveredByApp(line: String): Boolean = notYet.none { line.contains(it, ignoreCase = true) }
}
