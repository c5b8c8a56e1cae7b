package space.pelnerio.host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * The start: the app as a phone would run it, with Robolectric as its host. [main] runs [StartDriver] in
 * Robolectric, which creates the App class and the manifest's launcher activity, then reads typed lines from
 * standard input (tap, hold, pull, swipe, type, open, push, back, launch, allow, deny, pick, share, wait, screen, shot) and prints the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartDriver {
    @Test
    fun run() {
        val host = Host()
        host.launch()
        host.screen().forEach(::println)
        println(END)
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isBlank() || line.startsWith("//")) return@forEachLine
            println("> $line")
            try {
                if (!host.run(line)) println("(host) commands: tap <text|id|#n> [@x,y], tap notification <text>, hold <text|id|#n>, " +
                        "pull [<text|id|#n>], swipe [up|down], type <hint|id|#n> <text>, open <url>, push <key=value>..., back, launch, " +
                        "allow, deny, pick [<file>], " +
                        "share <text> | share image <file>..., wait <ms>, screen, shot <file.png>")
                host.settle()
            } catch (e: Exception) {
                println("(host) $e")
            }
            host.screen().forEach(::println)
            println(END)
        }
    }
}

/** Printed after each screen listing, so that a program driving the start knows the listing is complete. */
const val END = "--"

fun main() {
    val result = JUnitCore.runClasses(StartDriver::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
