/*
 * Shares one collection of source among all listeners. connect starts the collection; each value
 * is stored as current and delivered under the lock, in the order the listeners were added.
 * Removing the last listener cancels the collection.
 */
package app.subscription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Follows [source] while it has listeners, and delivers each value to all of them. */
internal class StatusTracker(
    private val scope: CoroutineScope,
    private val source: Flow<Any?>,
    val snapshot: () -> Any?,
) {
    val lock = Any()
    val listeners = LinkedHashSet<SubscriptionListener>()
    var current: Any? = null
    private var job: Job? = null

    fun connect() {
        job = scope.launch {
            source.collect { state ->
                synchronized(lock) {
                    current = state
                    listeners.forEach { it.deliver(state) }
                }
            }
        }
    }

    fun removeListener(listener: SubscriptionListener) = synchronized(lock) {
        // Only a removal that empties the set cancels the collection; removing an unknown listener
        // changes nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) job?.cancel()
    }
}
