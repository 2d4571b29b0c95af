package app.subscription

import E0.D_2
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Registers a listener on the manager's tracker for as long as the
 * producer [scope][register] stays open.
 *
 * The first listener takes a snapshot of the current state and starts the
 * tracker; every newly added listener receives the current state at once.
 * The listener is removed again when the scope closes.
 */
internal class ListenerRegistration(
    private val manager: SubscriptionManager,
) {
    suspend fun register(scope: ProducerScope<Any?>) {
        val listener = SubscriptionListener(manager, scope)
        val tracker = manager.tracker
        // Holding the lock keeps two concurrent first registrations from both seeing size 1 and
        // connecting twice.
        synchronized(tracker.lock) {
            // A listener that was already present is neither delivered to nor counted again.
            if (tracker.listeners.add(listener)) {
                if (tracker.listeners.size == 1) {
                    // The snapshot is taken before connect, so the first delivery has a state to
                    // send.
                    tracker.current = tracker.snapshot()
                    // The logger is fetched, but the initial state is not logged.
                    D_2.c()
                    tracker.connect()
                }
                listener.deliver(tracker.current)
            }
        }
        // Removal runs once the producer scope closes, outside the lock above.
        scope.awaitClose { manager.tracker.removeListener(listener) }
    }
}
