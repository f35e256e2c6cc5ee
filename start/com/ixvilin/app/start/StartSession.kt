/*
 * Runs the host's command session as one Robolectric test: launch the host, print its first
 * screen, echo and answer each command line, then close the host.
 */
package com.ixvilin.app.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The host's session: what [main] runs under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun session() {
        val host = Host(rule).launch()
        val source = System.getProperty(Host.COMMANDS) ?: "-"
        val reader = if (source == "-") System.`in`.bufferedReader() else File(source).bufferedReader()
        println(host.screen())
        reader.useLines { lines ->
            for (line in lines) {
                if (line.isBlank() || line.trimStart().startsWith("#")) continue
                println("> $line")
                // A failing command prints "error: " with its message, or the exception itself
                // when the message is null, and the session goes on to the next line.
                println(runCatching { host.command(line.trim()) }.getOrElse { "error: ${it.message ?: it}" })
            }
        }
        host.close()
    }
}
