/*
 * Each collection of states runs its own callbackFlow producer, registered through
 * ListenerRegistration. Listeners deliver with trySend, which never suspends under the tracker's
 * lock and drops the value when the buffer is full.
 */
package app.subscription

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.callbackFlow

/** Hands out the tracker's states: each collector is a listener while it collects. */
internal class SubscriptionManager(val tracker: StatusTracker) {
    val states = callbackFlow<Any?> { ListenerRegistration(this@SubscriptionManager).register(this) }
}

internal data class SubscriptionListener(val manager: SubscriptionManager, val scope: ProducerScope<Any?>) {
    fun deliver(state: Any?) {
        scope.trySend(state)
    }
}
