/*
 * Shows one of two legal pages, terms of use or privacy policy, as a heading over a body
 * paragraph. Both texts are picked from the single openLegal key: only the exact value "terms"
 * gives the terms page, and any other value, including an empty or unknown key, gives the privacy
 * policy. The function holds no state and only lays out text inside the caller's ColumnScope.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** المحتوى العربي لصفحتي "شروط الاستخدام" و"سياسة الخصوصية". */
@Composable
fun ColumnScope.AboutLegalContent(openLegal: String) {
    // The nested Column adds 16dp of padding on every side and stacks its children from the top.
    // Alignment.Start follows layout direction, so the text hugs the right edge in a right-to-left
    // locale.
    Column(Modifier.padding(16.dp), Arrangement.Top, Alignment.Start) {
        Text(if (openLegal == "terms") "شروط الاستخدام" else "سياسة الخصوصية",
            color = novaInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // This is the same exact, case-sensitive check as the heading, so heading and body always
        // match. For example, "Terms" shows the privacy heading with the privacy text.
        val body = if (openLegal == "terms") {
            "Nova تطبيق محادثات. باستخدامك ليه بتوافق على إنك متستخدمهوش في إزعاج أو إساءة أو رسايل مزعجة أو أي حاجة مخالفة للقانون.\n\nالحساب اللي بيخالف ده ممكن يتقيد إرساله أو يتوقف، وده بيتحدد من السيرفر مش من التطبيق.\n\nالخدمة بتقدم زي ما هي، من غير ضمان وقت تشغيل أو استرجاع بيانات. لو محتاج مساعدة، افتح تذكرة للدعم من الإعدادات."
        } else {
            "اللي بيتخزن: رقم الموبايل، الاسم اللي تكتبه، اليوزر نيم، الرسايل والصور والملفات اللي تبعتهم، والحالات.\n\nالرسايل بتتخزن على سيرفرات Nova عشان توصل للطرف التاني، ونسخة منها بتتخزن على جهازك عشان تقراها من غير نت.\n\nمفيش إعلانات، ومفيش بيع لبياناتك، ومفيش مشاركة مع طرف تالت غير اللي السيرفر محتاجه عشان يوصّل الرسالة.\n\nتقدر تمسح الحساب من الإعدادات، وده بيمسح حسابك وبياناته من السيرفر."
        }
        // The body is smaller than the heading and uses a 20sp line height. Paragraph breaks come
        // from the \n\n sequences inside the strings.
        Text(body, color = novaInk2, fontSize = 12.5.sp, lineHeight = 20.sp)
    }
}
