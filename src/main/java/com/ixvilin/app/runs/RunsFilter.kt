/*
 * Sorts runs by squad visibility: All accepts every run, Squad only squad-visible runs, and Solo
 * the rest.
 */
package com.ixvilin.app.runs

import com.ixvilin.app.data.LocalRun

enum class RunsFilter(val displayName: String) {
    All("All"), Squad("Squad"), Solo("Solo");

    /** Whether [run] shows under this filter. */
    fun matches(run: LocalRun): Boolean = when (this) {
        All -> true
        Squad -> run.isSquadVisible
        Solo -> !run.isSquadVisible
    }
}
