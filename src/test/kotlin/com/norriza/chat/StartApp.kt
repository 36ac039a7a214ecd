package com.norriza.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test

/**
 * The start (README): the stand-in server on loopback unless -Dnova.api names one, then NovaApp and
 * MainActivity under Robolectric; prints the text of the first screen.
 */
class StartApp : TestBase() {
    @Test fun start() {
        launch()
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("First screen:\n" + texts.joinToString("\n"))
    }
}
