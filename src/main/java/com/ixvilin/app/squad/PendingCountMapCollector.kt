/*
 * Wraps a downstream collector and forwards each state's pendingIncomingCount to it.
 */
package com.ixvilin.app.squad

import kotlinx.coroutines.flow.FlowCollector

class PendingCountMapCollector(private val collector: FlowCollector<Int>) : FlowCollector<SquadStore.State> {
    /**
     * Upstream waits while the downstream emit suspends.
     */
    override suspend fun emit(value: SquadStore.State) {
        collector.emit(value.pendingIncomingCount)
    }
}
