package com.ixvilin.app.start

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The program's start here, where Robolectric stands in for the phone: runs [StartSession], which
 * starts the in-process stand-ins, launches MainActivity and then takes commands, one a line, from
 * the file named by the first argument or from standard input (see [Host.HELP]).
 */
fun main(args: Array<String>) {
    // The session runs inside Robolectric's sandbox class loader, so the source goes by a system property.
    System.setProperty(Host.COMMANDS, args.firstOrNull() ?: "-")
    val result = JUnitCore().run(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
