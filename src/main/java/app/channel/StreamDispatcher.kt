/*
 * Starts the stream's collect on the bridge scope when Flutter listens, and cancels that job when
 * Flutter stops listening.
 */
package app.channel

import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs [collect] on the bridge's scope while the stream is listened to. */
internal class StreamDispatcher(
    private val bridge: ConnectionBridge,
    private val collect: suspend (EventChannel.EventSink) -> Unit,
) : EventChannel.StreamHandler {
    private var job: Job? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        job = bridge.scope.launch { collect(events) }
    }

    override fun onCancel(arguments: Any?) {
        job?.cancel()
    }
}
