/*
 * Display states for the blocked-runners list, selected by BlockedRunnersRules.phase.
 */
package com.ixvilin.app.profile

enum class BlockedRunnersPhase {
    List,
    Loading,
    Empty,
}
