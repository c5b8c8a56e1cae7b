package space.pelnerio

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/** Starts stubs/server once for the whole test run (unless one already listens on its address, port 443) and stops it
 *  at exit. The address is the build's server.ip, where the app's host names resolve to. */
object TestServer {
    private var process: Process? = null
    private val ip = System.getProperty("server.ip", "127.0.0.1")

    @Synchronized
    fun start() {
        if (process?.isAlive == true || listening()) return
        val dir = File(System.getProperty("server.dir", "stubs/server"))
        val builder = ProcessBuilder("node", File(dir, "server.js").path).redirectErrorStream(true)
        System.getProperty("tls.dir")?.let { builder.environment()["TLS_DIR"] = it }
        builder.environment()["HOST"] = ip
        val started = builder.start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy(); started.waitFor(5, TimeUnit.SECONDS) })
        val output = started.inputStream.bufferedReader()
        val first = output.readLine() ?: error("stubs/server did not start")
        check("listening" in first) { first }
        Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
    }

    private fun listening() = try {
        Socket().use { it.connect(InetSocketAddress(ip, 443), 300) }; true
    } catch (e: Exception) { false }
}
