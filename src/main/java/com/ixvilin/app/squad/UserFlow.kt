/*
 * Wraps a state flow so that collecting it yields only the nullable user.
 */
package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.User

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 仅 `user` 切片：将上游每个 [SquadStore.State] 映射为其中的 `user` 发往下游。 */
class UserFlow(private val upstream: Flow<SquadStore.State>) : Flow<User?> {
    /**
     * Every upstream state produces one emission, repeats included.
     */
    override suspend fun collect(collector: FlowCollector<User?>) {
        upstream.collect(UserMapCollector(collector))
    }
}
