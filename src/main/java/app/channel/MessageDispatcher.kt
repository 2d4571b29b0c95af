/*
 * Routes each incoming Flutter channel message to one ConnectionBridge operation, chosen by the
 * integer fixed when the dispatcher is built. Arguments arrive as a positional list, so their
 * order must match how the sender encodes them. A wrong element type or a short list throws during
 * the casts, before any coroutine is launched. Each branch passes reply to one answering path: a
 * ReplyWrapper given to the bridge, or replyUnit. The stop branches clear the session or
 * subscription held on the bridge, which other operations read.
 */
package app.channel

import io.flutter.plugin.common.BasicMessageChannel
import kotlinx.coroutines.launch

/**
 * Handles one host call of the [bridge]; [kind] selects which one.
 *
 * Asynchronous calls read their arguments from the incoming `List<Any?>`,
 * then run on the bridge's coroutine scope and answer through a [ReplyWrapper].
 * The two stop calls close their connection directly and answer at once.
 */
internal class MessageDispatcher(
    val bridge: ConnectionBridge,
    val kind: Int,
) : BasicMessageChannel.MessageHandler<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // Any kind outside 0 to 8, negative ones included, falls through to the else branch and
        // calls updateSettings.
        when (kind) {
            0 -> {
                val callback = ReplyWrapper(reply, 2)
                bridge.scope.launch {
                    bridge.fetchStatus(callback)
                }
            }
            1 -> {
                // Expects five elements: id and address must be non-null, while relays, options
                // and timeout may be null. Integers must arrive already decoded as Long, because
                // the casts do not convert types.
                val args = message as List<Any?>
                val id = args[0] as Long
                val address = args[1] as String
                val relays = args[2] as List<Any?>?
                val options = args[3] as ConnectionOptions?
                val timeout = args[4] as Long?
                val callback = ReplyWrapper(reply, 0)
                bridge.scope.launch {
                    bridge.startConnection(id, address, relays, options, timeout, callback)
                }
            }
            // Close runs before the session is cleared, so if close throws, the session reference
            // is kept and the exception is sent back as an error reply.
            2 -> try {
                bridge.session?.connection?.close()
                bridge.session = null
                replyUnit(reply, Result.success(Unit))
            } catch (e: Exception) {
                replyUnit(reply, Result.failure(e))
            }
            3 -> {
                val args = message as List<Any?>
                // Expects six elements. rate must be a Double and the two sizes must be Long;
                // pingIntervalSeconds, label and keepAlive may be null.
                val rate = args[0] as Double
                val connectTimeoutSeconds = args[1] as Long
                val maxMessageMiB = args[2] as Long
                val pingIntervalSeconds = args[3] as Double?
                val label = args[4] as String?
                val keepAlive = args[5] as Boolean?
                val callback = ReplyWrapper(reply, 7)
                bridge.scope.launch {
                    bridge.startStatusStream(
                        rate,
                        connectTimeoutSeconds,
                        maxMessageMiB,
                        pingIntervalSeconds,
                        label,
                        keepAlive,
                        callback,
                    )
                }
            }
            4 -> try {
                // Mirrors the session stop: if close throws, the subscription stays set and the
                // error is returned.
                bridge.subscription?.connection?.close()
                bridge.subscription = null
                replyUnit(reply, Result.success(Unit))
            } catch (e: Exception) {
                replyUnit(reply, Result.failure(e))
            }
            5 -> {
                val args = message as List<Any?>
                val text = args[0] as String
                val callback = ReplyWrapper(reply, 6)
                bridge.scope.launch {
                    bridge.sendText(text, callback)
                }
            }
            6 -> {
                val args = message as List<Any?>
                val key = args[0] as String
                val callback = ReplyWrapper(reply, 4)
                bridge.scope.launch {
                    bridge.removeItem(key, callback)
                }
            }
            7 -> {
                val args = message as List<Any?>
                // The bytes element must already be a ByteArray; a list of numbers fails the cast.
                val bytes = args[0] as ByteArray
                val callback = ReplyWrapper(reply, 5)
                bridge.scope.launch {
                    bridge.sendBytes(bytes, callback)
                }
            }
            8 -> {
                val callback = ReplyWrapper(reply, 1)
                bridge.scope.launch {
                    bridge.openSubscription(callback)
                }
            }
            else -> {
                val callback = ReplyWrapper(reply, 3)
                bridge.scope.launch {
                    bridge.updateSettings(callback)
                }
            }
        }
    }

    /** Answers a call without a return value: the error if there is one, else `null`. */
    private fun replyUnit(reply: BasicMessageChannel.Reply<Any?>, result: Result<Unit>) {
        val error = result.exceptionOrNull()
        if (error != null) {
            reply.reply(wrapError(error))
        } else {
            reply.reply(wrapResult(null))
        }
    }
}
