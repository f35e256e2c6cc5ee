/*
 * Wraps a state flow so that collecting it yields only the nullable squad.
 */
package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.Squad

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 仅 `squad` 切片：将上游每个 [SquadStore.State] 映射为其中的 `squad` 发往下游。 */
class SquadFlow(private val upstream: Flow<SquadStore.State>) : Flow<Squad?> {
    /**
     * A null squad in a state is emitted downstream as null.
     */
    override suspend fun collect(collector: FlowCollector<Squad?>) {
        upstream.collect(SquadMapCollector(collector))
    }
}
