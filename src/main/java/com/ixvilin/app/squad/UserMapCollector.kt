/*
 * Wraps a downstream collector and forwards each state's user, null included, to it.
 */
package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.User

import kotlinx.coroutines.flow.FlowCollector

class UserMapCollector(private val collector: FlowCollector<User?>) : FlowCollector<SquadStore.State> {
    override suspend fun emit(value: SquadStore.State) {
        collector.emit(value.user)
    }
}
