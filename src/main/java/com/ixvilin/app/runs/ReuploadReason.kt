package com.ixvilin.app.runs

/** Why the re-upload control is offered. */
enum class ReuploadReason {
    /** The server rejected this run. */
    Rejected,

    /** The run was counted without a squad. */
    CountedWithoutSquad,
}
