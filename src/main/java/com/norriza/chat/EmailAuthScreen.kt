/*
 * Shows one sign-in form that switches between a login mode and a signup mode, keeping every
 * field's text in remembered Compose state. Submitting runs login or signup off the main thread.
 * On success it calls onDone. On failure it shows the exception's message under the fields. A busy
 * flag drives the button's label and loading state for the length of each attempt.
 */
package com.norriza.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AuthScreen(onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    // Only "login" and "signup" are ever assigned. Any value other than "login" renders the signup
    // layout.
    var mode by remember { mutableStateOf("login") }
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // One requester is attached to a single field at a time: the name field in signup, the email
    // field in login.
    val firstField = remember { FocusRequester() }
    // Focus the first field of the current mode shortly after it appears.
    LaunchedEffect(mode) { delay(250); runCatching { firstField.requestFocus() } }

    AuthBackdrop {
        // imePadding lifts the whole column above the keyboard. The weighted scroll area below
        // takes the leftover height, so the footnote stays pinned at the bottom.
        Column(Modifier.fillMaxSize().imePadding()) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 26.dp)) {
                Spacer(Modifier.height(56.dp))
                BrandLockup()
                AuthTitle(
                    if (mode == "login") "أهلاً بيك في Nova" else "اعمل حسابك على Nova",
                    if (mode == "login") "سجّل دخولك وكمّل من المكان اللي وقفت عنده."
                    else "دقيقة واحدة وتكون جاهز."
                )
                Spacer(Modifier.height(30.dp))

                if (mode == "signup") {
                    AuthField("اسمك", name, { name = it }, focus = firstField)
                    Spacer(Modifier.height(14.dp))
                    AuthField("اسم المستخدم", username, { username = it },
                        keyboard = KeyboardType.Ascii, requireEnglish = true)
                    Spacer(Modifier.height(14.dp))
                }
                // The same field and its text serve both modes, so an email typed during login
                // carries over to signup.
                AuthField("البريد الإلكتروني", identifier, { identifier = it },
                    keyboard = KeyboardType.Email, requireEnglish = true,
                    focus = if (mode == "login") firstField else null)
                Spacer(Modifier.height(14.dp))
                AuthField("كلمة المرور", password, { password = it }, secure = true)

                error?.let { AuthError(it) }
                Spacer(Modifier.height(24.dp))

                BlueButton(
                    if (busy) "بنتأكد…" else if (mode == "login") "تسجيل الدخول" else "إنشاء الحساب",
                    loading = busy,
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            try {
                                // The network call runs on the IO dispatcher. The code after
                                // withContext resumes on the scope's own dispatcher.
                                withContext(Dispatchers.IO) {
                                    if (mode == "login") login(identifier, password)
                                    else signup(identifier, password, name, username)
                                }
                                // Reached only when neither login nor signup threw.
                                onDone()
                            } catch (e: Exception) {
                                // The exception's message is shown verbatim. The fixed fallback
                                // text appears only when the message is null.
                                error = e.message ?: "حصلت مشكلة، جرب تاني."
                            } finally { busy = false }
                        }
                    }
                )
                Spacer(Modifier.height(14.dp))
                SwitchLink(
                    if (mode == "login") "معندكش حساب؟ اعمل واحد" else "عندك حساب؟ سجّل دخول",
                    { mode = if (mode == "login") "signup" else "login"; error = null }
                )
                // The alternate entry link appears only when the caller supplies onBack.
                if (onBack != null) QuietLine("الدخول بالموبايل", onBack)
                Spacer(Modifier.height(24.dp))
            }
            AuthFootnote()
        }
    }
}
