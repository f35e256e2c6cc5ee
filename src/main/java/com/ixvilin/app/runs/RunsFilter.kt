package com.ixvilin.app.runs

/**
 * Squad and Solo split runs on isSquadVisible. displayName is the label shown.
 */
enum class RunsFilter(val displayName: String) { All("All"), Squad("Squad"), Solo("Solo") }
