/*
 * Launches a second JVM on the build's test and main classes plus start.classpath, copies over the
 * listed system properties that are set, and talks to it through its stdin and stdout. After each
 * line it writes, the output is read up to the END marker. A line starting with "== " drops what
 * came before it, so screen keeps only the last screen. The constructor reads the first screen, so
 * creating a Peer blocks until one is printed.
 */
package space.pelnerio

import space.pelnerio.host.END
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A second phone for the tests: the start (space.pelnerio.host.StartKt) in its own JVM, so that a second user
 * runs the app's own code against the same server. [run] types a line and returns the screen printed after it.
 */
class Peer : AutoCloseable {
    private val process: Process
    /**
     * Each access makes a new writer over the same stream, so run flushes after every line and
     * nothing stays buffered.
     */
    private val input get() = process.outputStream.bufferedWriter()
    private val output = lazy { process.inputStream.bufferedReader() }
    var screen: List<String> = emptyList()
        private set

    init {
        val build = File(System.getProperty("build.dir", "target"))
        val classPath = listOf(File(build, "test-classes"), File(build, "classes")).joinToString(File.pathSeparator) +
                File.pathSeparator + File(build, "start.classpath").readText().trim()
        val passed = listOf("robolectric.usePreinstrumentedJars", "jdk.net.hosts.file", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
                .mapNotNull { name -> System.getProperty(name)?.let { "-D$name=$it" } }
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(listOf(java, "-Xmx2g", "--add-opens=java.base/java.io=ALL-UNNAMED") + passed + listOf("-cp", classPath, "space.pelnerio.host.StartKt"))
                .redirectErrorStream(true).start()
        screen = read()
    }

    private fun read(): List<String> {
        val lines = ArrayList<String>()
        while (true) {
            // A null line means the stream ended, and the error carries what the peer printed up
            // to then.
            val line = output.value.readLine() ?: error("the peer ended:\n" + lines.joinToString("\n"))
            if (line == END) break
            if (line.startsWith("== ")) lines.clear()
            lines += line
        }
        return lines
    }

    fun run(vararg lines: String): List<String> {
        for (line in lines) {
            input.apply { write(line + "\n"); flush() }
            screen = read()
        }
        return screen
    }

    override fun close() {
        // Its input is closed first, and the process then has 30 seconds to exit before it is
        // forcibly destroyed.
        process.outputStream.close()
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
