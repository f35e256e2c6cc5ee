/*
 * Wraps a state flow so that collecting it yields pending invite counts.
 */
package com.ixvilin.app.squad

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 仅待处理邀请条数：将上游每个 [SquadStore.State] 映射为 `pendingIncomingCount` 发往下游。 */
class PendingCountFlow(private val upstream: Flow<SquadStore.State>) : Flow<Int> {
    /**
     * Each collect starts one upstream collection, so the flow stays cold like its source.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(PendingCountMapCollector(collector))
    }
}
