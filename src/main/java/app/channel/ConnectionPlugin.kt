/*
 * Connects one ConnectionBridge to the engine. It registers ten message channels, app.channel.0 to
 * app.channel.9, each with a MessageDispatcher given that number, and two event channels: one for
 * session lines and one for subscription status. All work runs on one IO scope, which detaching
 * cancels.
 */
package app.channel

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.StandardMessageCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The plugin's start: registers every host call and both streams of one [ConnectionBridge]. */
class ConnectionPlugin : FlutterPlugin {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest of the scope.
     */
    private val bridge = ConnectionBridge(CoroutineScope(SupervisorJob() + Dispatchers.IO))

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        for (kind in 0..9) {
            BasicMessageChannel(messenger, "app.channel.$kind", StandardMessageCodec.INSTANCE)
                .setMessageHandler(MessageDispatcher(bridge, kind))
        }
        EventChannel(messenger, "app.channel.events").setStreamHandler(
            StreamDispatcher(bridge) { EventStreamCollector(bridge.session!!, it).collect() },
        )
        EventChannel(messenger, "app.channel.status").setStreamHandler(
            StreamDispatcher(bridge) { StatusStreamCollector(bridge.subscription!!, it).collect() },
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = bridge.scope.cancel()
}
