// Stand-in for the Flutter engine's channels: handlers are kept by channel name, messages pass as objects.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = mutableMapOf<String, Any?>()
}

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    codec: MessageCodec<T>,
) {
    fun interface MessageHandler<T> { fun onMessage(message: T?, reply: Reply<T>) }

    fun interface Reply<T> { fun reply(reply: T?) }

    /**
     * The codec is ignored, so messages pass as plain objects, while Flutter encodes them through
     * the channel's codec.
     */
    fun setMessageHandler(handler: MessageHandler<T>?) { messenger.handlers[name] = handler }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface EventSink { fun success(event: Any?) }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) { messenger.handlers[name] = handler }
}
