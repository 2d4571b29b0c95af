package app.channel

import io.flutter.plugin.common.EventChannel

/**
 * Forwards every value of the session's event flow to [sink].
 * The flow never completes, so [collect] only ends by cancellation.
 */
internal class EventStreamCollector(
    private val session: Session,
    private val sink: EventChannel.EventSink,
) {
    /**
     * This suspends until the caller's coroutine is cancelled. Values reach the sink in emission
     * order.
     */
    suspend fun collect() { session.events.collect(EventCollector(sink)) }
}
