/*
 * Declares the suspending reads the map makes: a city's blocks, the list of cities, run-slot
 * states inside a viewport, and one squad by id.
 */
package com.ixvilin.app.map

import com.ixvilin.app.net.dto.City
import com.ixvilin.app.net.dto.RunslotState
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.runengine.Block

/**
 * The reads the map needs.
 */
interface MapApi {
    suspend fun bundle(citySlug: String): List<Block>
    suspend fun cities(): List<City>?
    suspend fun states(citySlug: String, box: MapViewport): List<RunslotState>
    suspend fun squad(squadId: String): Squad?
}
