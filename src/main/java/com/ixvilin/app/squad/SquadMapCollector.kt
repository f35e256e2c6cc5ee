/*
 * Wraps a downstream collector and forwards each state's squad, null included, to it.
 */
package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.Squad

import kotlinx.coroutines.flow.FlowCollector

class SquadMapCollector(private val collector: FlowCollector<Squad?>) : FlowCollector<SquadStore.State> {
    override suspend fun emit(value: SquadStore.State) {
        collector.emit(value.squad)
    }
}
