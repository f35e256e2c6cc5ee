package com.ixvilin.app.shell

/** The four shell tabs with their English labels. */
enum class Tab(val title: String) { Map("Map"), Squad("Squad"), Runs("Runs"), Profile("Profile") }
