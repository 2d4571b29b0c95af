/*
 * Drives the plugin through the BinaryMessenger's handler map against a local echo server. It
 * calls handlers by channel number and reads stream values from queues. A third test runs
 * StatusTracker and SubscriptionManager on their own.
 */
package app.channel

import app.subscription.*
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class ConnectionPluginTest {
    // Port 0 takes a free port, and each accepted socket echoes everything back on its own thread,
    // so written lines and labels come back as lines.
    private val server = ServerSocket(0).also {
        thread(isDaemon = true) {
            while (true) it.accept().let { socket -> thread { socket.getInputStream().copyTo(socket.getOutputStream()) } }
        }
    }
    private val address = "localhost:${server.localPort}"
    private val messenger = BinaryMessenger().also { ConnectionPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(it)) }

    private fun call(kind: Int, vararg args: Any?) = LinkedBlockingQueue<Any>().also { replies ->
        (messenger.handlers["app.channel.$kind"] as BasicMessageChannel.MessageHandler<Any?>)
            .onMessage(args.toList()) { replies.put(it!!) }
    }.poll(5, SECONDS) as List<*>

    private fun listen(name: String) = LinkedBlockingQueue<String>().also { values ->
        (messenger.handlers["app.channel.$name"] as EventChannel.StreamHandler).onListen(null) { values.put("$it") }
        // Gives the collector time to subscribe, because lines emitted before it subscribes are
        // lost.
        Thread.sleep(300)
    }

    @Test
    fun sessionJobs() {
        // Relies on nothing listening on localhost port 1, so no address connects.
        assertEquals("IllegalStateException", call(1, 1L, "localhost:1", null, null, 2000L)[0])
        assertEquals(listOf(null), call(1, 1L, "localhost:1", listOf(address), null, 2000L))
        val events = listen("events")
        call(5, "hi")
        assertEquals("hi", events.poll(5, SECONDS))
        call(7, "ab\n".toByteArray())
        assertEquals("ab", events.poll(5, SECONDS))
        assertEquals(listOf(listOf(1L, "ab")), call(0))
        // The test expects kind 2 to end the session: status then answers null and sending fails
        // with "No session".
        assertEquals(listOf(null), call(2))
        assertEquals(listOf(null), call(0))
        assertEquals("No session", call(5, "late")[1])
    }

    @Test
    fun subscriptionJobs() {
        assertEquals("IllegalStateException", call(8)[0])
        call(1, 1L, address, null, null, null)
        assertEquals(listOf(null), call(3, 2.0, 5L, 1L, null, "mystatus", true))
        val status = listen("status")
        // Skips earlier values, such as the null snapshot, until the echoed label arrives.
        assertEquals("mystatus", generateSequence { status.poll(5, SECONDS) }.first { it == "mystatus" })
        assertEquals(listOf("mystatus"), call(6, "label"))
        assertEquals(listOf(null), call(9))
        // With the label removed, the reconnected subscription sends no line, so only the null
        // snapshot arrives, as "null".
        assertEquals("null", listen("status").poll(5, SECONDS))
        assertEquals(listOf(null), call(4))
    }

    @Test
    fun trackerFollowsWhileListened() = runBlocking<Unit> {
        val source = MutableSharedFlow<Any?>()
        val states = SubscriptionManager(StatusTracker(this, source) { "snapshot" }).states
        val first = states.produceIn(this)
        assertEquals("snapshot", first.receive())
        // Waits until the tracker is collecting, because an emit before that would be lost.
        source.subscriptionCount.first { it > 0 }
        source.emit("one")
        assertEquals("one", first.receive())
        val second = states.produceIn(this)
        // A later collector first gets the value already tracked, not the snapshot.
        assertEquals("one", second.receive())
        first.cancel()
        second.cancel()
        // Removing the last listener cancels the tracker's collection.
        withTimeout(5000) { source.subscriptionCount.first { it == 0 } }
    }
}
