/*
 * Reads the socket line by line on the given scope, records each line as newest and emits it to
 * events. Reading ends quietly when the socket closes. status wraps events in a tracker whose
 * snapshot is the newest line.
 */
package app.channel

import app.subscription.StatusTracker
import app.subscription.SubscriptionManager
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** One connection to the line server: its lines as [events], and the newest of them as [status]. */
internal class Session(val id: Long, val connection: Socket, scope: CoroutineScope) {
    /**
     * There is no replay: lines emitted while nobody collects are lost, and emit waits for the
     * current collectors.
     */
    val events = MutableSharedFlow<String>()
    var newest: String? = null
    val status = SubscriptionManager(StatusTracker(scope, events) { newest }).states

    init {
        scope.launch {
            runCatching {
                connection.getInputStream().bufferedReader().lineSequence().forEach {
                    newest = it
                    events.emit(it)
                }
            }
        }
    }
}
