/*
 * Sealed outcomes for idle blocks: Loaded carrying a count, Empty, or Unavailable.
 */
package com.ixvilin.app.map

sealed interface IdleBlocksOutcome {
    data class Loaded(val count: Int) : IdleBlocksOutcome
    data object Empty : IdleBlocksOutcome
    data object Unavailable : IdleBlocksOutcome
}
