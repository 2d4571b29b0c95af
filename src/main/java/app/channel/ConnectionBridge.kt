/*
 * Keeps one socket session and one subscription socket to the same server, and answers each host
 * call through its callback with a Result. startConnection opens the session, and every other call
 * needs it first. openSubscription and startStatusStream then dial the session's remote address
 * again using the stored settings, and updateSettings closes that second socket and dials it
 * again. A missing session or a refused connection is caught by runCatching and passed to the
 * callback rather than thrown.
 */
package app.channel

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

internal data class ConnectionOptions(val keepAlive: Boolean?, val label: String?)

/** Holds the session, the subscription and its settings, and does every asynchronous host call. */
internal class ConnectionBridge(val scope: CoroutineScope) {
    var session: Session? = null
    var subscription: Session? = null
    val settings = mutableMapOf<String, Any?>()

    /**
     * Answers with [id, newest line] of the session, or with null when no session is open.
     */
    fun fetchStatus(callback: (Result<Any?>) -> Unit) =
        callback(Result.success(session?.let { listOf(it.id, it.newest) }))

    fun startConnection(
        id: Long,
        address: String,
        relays: List<Any?>?,
        options: ConnectionOptions?,
        timeout: Long?,
        callback: (Result<Any?>) -> Unit,
    ) = callback(runCatching {
        // Tries the address first, then each relay in order, and keeps the first socket that
        // connects; an entry that fails to connect or is not a String is skipped.
        val socket = (listOf(address) + relays.orEmpty()).firstNotNullOfOrNull {
            runCatching { connect(it as String, options, timeout) }.getOrNull()
        }
        // When no entry connects, checkNotNull throws IllegalStateException("No address accepts"),
        // and runCatching hands it to the callback.
        session = Session(id, checkNotNull(socket) { "No address accepts" }, scope)
        null
    })

    fun startStatusStream(
        rate: Double,
        connectTimeoutSeconds: Long,
        maxMessageMiB: Long,
        pingIntervalSeconds: Double?,
        label: String?,
        keepAlive: Boolean?,
        callback: (Result<Any?>) -> Unit,
    ) {
        settings += mapOf(
            "rate" to rate,
            "connectTimeoutSeconds" to connectTimeoutSeconds,
            "maxMessageMiB" to maxMessageMiB,
            "pingIntervalSeconds" to pingIntervalSeconds,
            "label" to label,
            "keepAlive" to keepAlive,
        )
        openSubscription(callback)
    }

    fun openSubscription(callback: (Result<Any?>) -> Unit) = callback(runCatching {
        val session = openSession()
        val address = session.connection.run { "${inetAddress.hostAddress}:$port" }
        val options = ConnectionOptions(settings["keepAlive"] as Boolean?, settings["label"] as String?)
        // Converts seconds to milliseconds for Socket.connect, so 5 becomes 5000; with no setting
        // this is null, which connect turns into 0, meaning no timeout.
        val timeout = (settings["connectTimeoutSeconds"] as Long?)?.times(1000)
        subscription = Session(session.id, connect(address, options, timeout), scope)
        null
    })

    fun updateSettings(callback: (Result<Any?>) -> Unit) {
        subscription?.connection?.close()
        openSubscription(callback)
    }

    fun removeItem(key: String, callback: (Result<Any?>) -> Unit) = callback(Result.success(settings.remove(key)))

    fun sendText(text: String, callback: (Result<Any?>) -> Unit) = sendBytes("$text\n".toByteArray(), callback)

    fun sendBytes(bytes: ByteArray, callback: (Result<Any?>) -> Unit) =
        callback(runCatching { openSession().connection.getOutputStream().write(bytes) })

    private fun openSession() = checkNotNull(session) { "No session" }

    private fun connect(address: String, options: ConnectionOptions?, timeout: Long?) = Socket().apply {
        options?.keepAlive?.let { keepAlive = it }
        // Splits at the last colon, so "localhost:1" gives host "localhost" and port 1; a port
        // that is not a number throws NumberFormatException.
        connect(InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()), timeout?.toInt() ?: 0)
        // The label goes out as the socket's first line, before any other write.
        options?.label?.let { getOutputStream().write("$it\n".toByteArray()) }
    }
}
