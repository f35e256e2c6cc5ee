package com.ixvilin.app.squad

/**
 * What the single call-to-action on a squad can do for the runner.
 *
 * A row asks only about the squad in hand; membership of another squad is
 * carried by [InOtherSquad].
 */
sealed interface JoinAction {
    /** Join by request: queues a join request for the captain. */
    data object Request : JoinAction

    /** A join request is pending: the captain hasn't answered yet. */
    data object Pending : JoinAction

    /** This is the runner's own squad. */
    data object OwnSquad : JoinAction

    /** Runner is already in a different squad. */
    data class InOtherSquad(
        val tag: String?,
        val name: String,
    ) : JoinAction

    /** Squad is at its member cap. */
    data object Full : JoinAction

    /** A join is already in flight. */
    data object Sending : JoinAction
}
