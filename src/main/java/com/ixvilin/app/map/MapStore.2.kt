package com.ixvilin.app.map

import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.bbox
import com.ixvilin.app.net.dto.City
import com.ixvilin.app.net.dto.Runslot
import com.ixvilin.app.net.dto.RunslotState
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.net.toEngineBlocks
import com.ixvilin.app.runengine.Block
import java.util.concurrent.CancellationException

/**
 * Thin map-facing API surface (see [MapApi]). Errors map to non-fatal defaults (null or an empty list);
 * cancellation is still propagated.
 */
fun IxvilinApi.asMapApi(): MapApi =
    object : MapApi {
        override suspend fun cities(): List<City>? =
            try {
                publicCities().items
            } catch (e: CancellationException) {
                // CancellationException is a subclass of Exception, so it must be caught first and
                // rethrown, or a cancelled coroutine would look like a failed request.
                throw e
            } catch (e: Exception) {
                // Null means the request failed, unlike an empty list of cities.
                null
            }

        override suspend fun bundle(citySlug: String): List<Block> =
            try {
                runslotBundle(citySlug).runslots.map(Runslot::asBlock).toEngineBlocks()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }

        override suspend fun states(citySlug: String, box: MapViewport): List<RunslotState> =
            try {
                // bbox takes longitude before latitude: min lng, min lat, max lng, max lat.
                runslotStates(citySlug, bbox(box.minLongitude, box.minLatitude, box.maxLongitude, box.maxLatitude)).items
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }

        override suspend fun squad(squadId: String): Squad? =
            try {
                // Qualified receiver calls IxvilinApi.squad; an unqualified call would recurse into
                // this override.
                this@asMapApi.squad(squadId).squad
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
    }
