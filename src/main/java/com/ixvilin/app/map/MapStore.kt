/*
 * Keeps the map's visible territory in one observable State: for each camera viewport it finds the
 * city under the viewport centre, loads that city's block bundle and fetches ownership rows for
 * the area. Calls from locate, the debounced viewportChanged and refreshVisibleOwnership all go
 * through apply or refreshStates. Those calls share mutable fields for the current city, the last
 * applied viewport, the last poll time and the crest ids already requested, so
 * refreshVisibleOwnership does nothing until an apply has found a city. The asMapApi adapter turns
 * network failures into null or empty results, which apply reports as Unavailable.
 */
package com.ixvilin.app.map

import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.bbox
import com.ixvilin.app.net.dto.City
import com.ixvilin.app.net.dto.Runslot
import com.ixvilin.app.net.dto.RunslotState
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.net.toEngineBlocks
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapStore(
    private val api: MapApi,
    private val scope: CoroutineScope,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Adapts an IxvilinApi through asMapApi and uses the wall clock as the time source.
     */
    constructor(api: IxvilinApi, scope: CoroutineScope) : this(api.asMapApi(), scope)

    data class State(
        val blocks: List<Block> = emptyList(),
        val ownership: Map<String, OwnershipRow> = emptyMap(),
        val identities: Map<String, MapSquadIdentity> = emptyMap(),
        /** City catalog; null until first fetched. */
        val cities: List<City>? = null,
        /** Latest load outcome; null before the first load. */
        val outcome: IdleBlocksOutcome? = null,
        /** Current camera viewport. */
        val camera: MapViewport? = null,
    ) {
        /** The city directory is shown only for a confirmed-empty viewport. */
        val showsAvailableCities: Boolean get() = outcome == IdleBlocksOutcome.Empty
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The published blocks come from this cache's blocks property, not only from the list returned
     * by one load.
     */
    private val bundles = CityBundles(fetch = api::bundle)
    private var currentCity: City? = null
    private var lastViewport: MapViewport? = null
    private var lastStatesAtMs: Long? = null
    private var settleJob: Job? = null
    /**
     * This set is never cleared here, so a squad whose fetch failed or returned null is not
     * requested again for the life of the store.
     */
    private val crestAttempted = mutableSetOf<String>()

    /**
     * Only the first fix moves the camera; later fixes load data without moving the view.
     */
    private var hasFramedRunner = false

    /**
     * The first fix moves the camera to the runner; every fix loads the territory
     * around it.
     */
    suspend fun locate(fix: Coordinate): IdleBlocksOutcome {
        if (!hasFramedRunner) {
            hasFramedRunner = true
            // Frame the camera tighter than the area loaded below.
            _state.update { it.copy(camera = MapViewport.around(fix, MapPolling.openingSpanDegrees)) }
        }
        return apply(MapViewport.around(fix, MapPolling.fixViewportSpanDegrees))
    }

    /** Debounced pan/zoom settle: the viewport is applied after 400 ms without further changes. */
    fun viewportChanged(viewport: MapViewport) {
        _state.update { it.copy(camera = viewport) }
        // Cancelling the pending job means a burst of changes leads to a single apply. For
        // example, three pans within the debounce window apply only the last viewport.
        settleJob?.cancel()
        settleJob = scope.launch {
            delay(MapPolling.debounceMs)
            apply(viewport)
        }
    }

    fun onLowMemory() = bundles.evictAll()

    /** Cancel any pending settle work. */
    fun cancelPending() {
        settleJob?.cancel()
        settleJob = null
    }

    /**
     * Force-refresh ownership for the last-applied viewport, bypassing the polling
     * gate.
     */
    suspend fun refreshVisibleOwnership() {
        // Returns silently before the first apply, and also after an apply that found no city,
        // because that apply clears currentCity.
        val viewport = lastViewport ?: return
        val city = currentCity ?: return
        refreshStates(city, viewport.expanded(MapPolling.statesViewportMargin), force = true)
    }

    suspend fun apply(viewport: MapViewport): IdleBlocksOutcome {
        lastViewport = viewport
        // The catalog is cached only after a successful fetch. A null result is not stored, so the
        // next apply tries the fetch again.
        val cities = _state.value.cities ?: api.cities()?.also { cat -> _state.update { it.copy(cities = cat) } }
        if (cities == null) return outcome(IdleBlocksOutcome.Unavailable)

        // The city is chosen from the viewport centre alone. A viewport that only partly overlaps
        // a city counts as Empty when its centre is outside that city.
        val city = CityLocator.city(viewport.center, cities)
        if (city == null) {
            currentCity = null
            return outcome(IdleBlocksOutcome.Empty)
        }
        currentCity = city

        val load = bundles.load(city.id, city.slug)
        // asMapApi returns an empty list when a bundle fetch fails, so an empty bundle is treated
        // as unavailable rather than as an empty city.
        if (load.blocks.isEmpty()) return outcome(IdleBlocksOutcome.Unavailable)
        _state.update { it.copy(blocks = bundles.blocks) }

        // When a bundle has just become resident, ownership is fetched for the whole area its
        // blocks cover, bypassing the polling gate. Later applies fetch only the margin-expanded
        // viewport, and only when the gate allows it.
        if (load.becameResident) {
            val framed = MapViewport.covering(load.blocks) ?: viewport
            refreshStates(city, framed, force = true)
        } else {
            refreshStates(city, viewport.expanded(MapPolling.statesViewportMargin), force = false)
        }
        return outcome(IdleBlocksOutcome.Loaded(load.blocks.size))
    }

    private fun outcome(value: IdleBlocksOutcome): IdleBlocksOutcome {
        _state.update { it.copy(outcome = value) }
        return value
    }

    private suspend fun refreshStates(city: City, viewport: MapViewport, force: Boolean) {
        // The timestamp is recorded before the fetch. An attempt that returns no rows therefore
        // still counts against the polling interval.
        if (!MapPolling.shouldRefresh(lastStatesAtMs, now(), force)) return
        lastStatesAtMs = now()
        val rows = viewport.splitForStates().flatMap { api.states(city.slug, it) }
        if (rows.isEmpty()) return // keep last-known ownership rather than wiping it
        val fetchedAt = now()
        _state.update { current ->
            current.copy(
                ownership = current.ownership + rows.associate {
                    it.runslotId to OwnershipRow(it, fetchedAt)
                },
                identities = merge(current.identities, rows.identitiesOf()),
            )
        }
        // Both owners and challengers need crests. ensureCrests removes duplicates and ids it has
        // already requested.
        ensureCrests(rows.flatMap { listOfNotNull(it.ownerSquadId, it.challengerSquadId) })
    }

    /** Squad identities (tincture and tag) carried by the state rows, for owners and challengers. */
    private fun List<RunslotState>.identitiesOf(): Map<String, MapSquadIdentity> {
        val out = mutableMapOf<String, MapSquadIdentity>()
        for (row in this) {
            row.ownerSquadId?.let { id ->
                out[id] = MapSquadIdentity(
                    squadId = id,
                    tincture = row.ownerColorHex?.let(Tincture::nearest),
                    tag = row.ownerTag,
                )
            }
            // The challenger entry is written after the owner entry, so an id that appears more
            // than once, in any role, ends up with the values from its last occurrence.
            row.challengerSquadId?.let { id ->
                out[id] = MapSquadIdentity(
                    squadId = id,
                    tincture = row.challengerColorHex?.let(Tincture::nearest),
                    tag = row.challengerTag,
                )
            }
        }
        return out
    }

    /**
     * Merge [incoming] into [old]; a name, crest or tag missing from an incoming entry
     * falls back to the one already cached for that squad.
     */
    internal fun merge(
        old: Map<String, MapSquadIdentity>,
        incoming: Map<String, MapSquadIdentity>,
    ): Map<String, MapSquadIdentity> {
        // Each fresh entry replaces the cached one except for name, crest and tag. For example,
        // cached A(name=X, tag=T) merged with incoming A(tag=null) gives A(name=X, tag=T), while
        // the tincture comes from the incoming entry.
        val merged = incoming.mapValues { (id, fresh) ->
            val cached = old[id] ?: return@mapValues fresh
            val name = fresh.name ?: cached.name
            val crest = fresh.crest ?: cached.crest
            val tag = fresh.tag ?: cached.tag
            fresh.copy(name = name, crest = crest, tag = tag)
        }
        // Squads absent from incoming stay as they are, so the map of identities only grows.
        return old + merged
    }

    private fun ensureCrests(squadIds: Collection<String>) {
        // At most maxCrestFetchesPerPass new ids are taken per pass. Ids past the cap are not
        // marked, so a later pass can pick them up.
        val missing = squadIds.distinct().filter { it !in crestAttempted }.take(MapPolling.maxCrestFetchesPerPass)
        if (missing.isEmpty()) return
        crestAttempted += missing // immediate de-dupe: at most one attempt per id
        scope.launch {
            for (id in missing) {
                // Squads are fetched one after another inside a single coroutine. A null result
                // skips only that id.
                val squad = api.squad(id) ?: continue
                _state.update {
                    it.copy(identities = merge(it.identities, mapOf(id to MapSquadIdentity.from(squad, false))))
                }
            }
        }
    }
}

/**
 * Thin map-facing API surface (see [MapApi]). Errors map to non-fatal defaults (null or an empty list);
 * cancellation is still propagated.
 */
fun IxvilinApi.asMapApi(): MapApi =
    object : MapApi {
        // Each method rethrows CancellationException before the generic catch, so cancelling the
        // caller's coroutine is not turned into a null or empty result.
        override suspend fun cities(): List<City>? =
            try {
                publicCities().items
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }

        override suspend fun bundle(citySlug: String): List<Block> =
            try {
                // Bundle runslots are converted to blocks and then passed through toEngineBlocks.
                runslotBundle(citySlug).runslots.map(Runslot::asBlock).toEngineBlocks()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }

        override suspend fun states(citySlug: String, box: MapViewport): List<RunslotState> =
            try {
                // bbox takes minimum longitude and latitude first, then the maximums.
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
