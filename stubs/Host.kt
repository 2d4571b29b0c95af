// The example host: plays the Flutter engine and its Dart caller on standard input and output.
import app.channel.ConnectionPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * Reads space-separated lines from standard input, routes each to the handler keyed
 * app.channel.<first word>, and prints its replies.
 */
fun parse(arg: String): Any? = when {
    arg == "null" -> null
    "," in arg -> arg.split(",").map(::parse)
    else -> arg.toLongOrNull() ?: arg.toDoubleOrNull() ?: arg.toBooleanStrictOrNull() ?: arg
}

fun main() {
    val messenger = BinaryMessenger()
    ConnectionPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
    for (line in generateSequence(::readLine)) {
        val words = line.split(" ")
        val args = words.drop(1).map { if (words[0] == "7") it.toByteArray() else parse(it) }
        when (val handler = messenger.handlers["app.channel.${words[0]}"]) {
            is EventChannel.StreamHandler -> handler.onListen(null) { println("${words[0]}: $it") }
            else -> runCatching {
                (handler as BasicMessageChannel.MessageHandler<Any?>).onMessage(args) { println(it) }
            }.onFailure(::println)
        }
    }
}
