/*
 * Draws two Compose screens: a centered splash showing the launcher icon and app name on a
 * near-black background, and a swipeable onboarding flow built from the welcomePages list. The
 * only state is in WelcomeScreen: a remembered pager state plus a coroutine scope for animated
 * scrolling. That pager state drives three things at once: which page is shown, which dot is
 * highlighted, and both the label and action of the bottom button. The caller's onDone lambda
 * decides what follows the flow, and it may be invoked from the skip text or from the final button
 * tap.
 */
package com.norriza.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/*
 * NovaSplash: full-screen splash with the app icon and name.
 * WelcomeScreen: multi-page onboarding; calls onDone when skipped or
 * when the button is tapped on the last page.
 */

@Composable
fun NovaSplash() {
    Box(
        Modifier.fillMaxSize().background(Color(0xFF050505)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A null contentDescription makes accessibility services skip the image; the Text
            // below supplies the visible name.
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.size(132.dp)
            )
            Spacer(Modifier.height(10.dp))
            Text("Nova", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * List order is display order; the third field is the icon glyph passed to MIcon.
 */
private val welcomePages = listOf(
    WelcomePage("محادثاتك في مكان واحد", "محادثات فردية، جروبات، قنوات، وبوتات، كلها في شاشة واحدة بأسماء وشارات واضحة.", Ico.Chat),
    WelcomePage("موثّق ومتحكَّم فيه", "حسابات وقنوات موثقة، تحكم في مين يقدر يبعتلك، وكتم وأرشفة وحظر لما تحتاج.", Ico.Check),
    WelcomePage("على الموبايل والويب", "نفس الحساب على الموبايل وعلى الويب، والرسايل بتتزامن بينهم.", Ico.Settings)
)

@Composable
fun WelcomeScreen(onDone: () -> Unit) {
    // pageCount reads welcomePages.size, so adding or removing an entry updates the pager, the
    // dots and the last-page check together.
    val pager = rememberPagerState(pageCount = { welcomePages.size })
    // animateScrollToPage is a suspend function, so the click handler launches it in this
    // composition-bound scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().background(Color(0xFF05070F)).statusBarsPadding().navigationBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Skip
            Text(
                "تخطي",
                Modifier.clickable { onDone() }.padding(6.dp),
                color = Color(0xFF9AA7BE),
                fontSize = 13.sp
            )
        }

        // weight(1f) gives the pager all height left over after the skip row, dots and button,
        // keeping those pinned to the top and bottom edges.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
            Column(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Box(
                    Modifier.size(112.dp).background(Color(0xFF123687), RoundedCornerShape(28.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // page indexes welcomePages directly; this stays in range because pageCount is
                    // the list size.
                    MIcon(welcomePages[page].glyph, 58.dp, Color.White)
                }
                Spacer(Modifier.height(28.dp))
                Text(welcomePages[page].title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text(welcomePages[page].body, color = novaMuted, fontSize = 14.sp)
            }
        }

        // Page dots
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // The current page's dot widens and takes the brighter blue; with three pages and
            // currentPage 1 the widths are 8, 20 and 8 dp.
            welcomePages.indices.forEach { i ->
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .size(width = if (i == pager.currentPage) 20.dp else 8.dp, height = 8.dp)
                        .background(
                            if (i == pager.currentPage) Color(0xFF2F6BFF) else Color(0xFF2A3A5C),
                            CircleShape
                        )
                )
            }
        }

        Box(
            Modifier.fillMaxWidth().height(52.dp).background(novaBlue, RoundedCornerShape(16.dp)).clickable {
                com.norriza.chat.Sound.play("tap")
                // The tap sound plays before either branch. With three pages lastIndex is 2: a tap
                // on page 0 animates to page 1, while a tap on page 2 calls onDone instead of
                // scrolling past the end.
                if (pager.currentPage == welcomePages.lastIndex) onDone() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
            },
            contentAlignment = Alignment.Center
        ) {
            // The label uses the same lastIndex test as the click handler, so the text always
            // matches what a tap will do.
            Text(
                if (pager.currentPage == welcomePages.lastIndex) "يلا نبدأ" else "التالي",
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}
