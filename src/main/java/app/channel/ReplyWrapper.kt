/*
 * Turns a Result into the list that answers a host call: [value] on success and [class name,
 * message, null] on failure, for example ["IllegalStateException", "No session", null].
 * EventCollector forwards each flow value to an event sink.
 */
package app.channel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.flow.FlowCollector

/** Answers a host call with its wrapped result, or with its wrapped error. */
internal class ReplyWrapper(
    private val reply: BasicMessageChannel.Reply<Any?>,
    kind: Int,
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) =
        reply.reply(result.fold({ wrapResult(it.takeIf { it != Unit }) }, ::wrapError))
}

internal fun wrapResult(result: Any?) = listOf(result)

internal fun wrapError(error: Throwable) = listOf(error.javaClass.simpleName, error.message, null)

/** Sends each value of a flow to [sink]. */
internal class EventCollector(private val sink: EventChannel.EventSink) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = sink.success(value)
}

internal typealias StatusCollector = EventCollector
