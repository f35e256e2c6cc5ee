package com.ixvilin.app.map

import com.ixvilin.app.runengine.Block
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the block bundles of the most recently loaded cities, at most [limit] of them; the
 * oldest city is evicted first.
 */
internal class CityBundles(
    private val limit: Int = residentCityLimit,
    private val fetch: suspend (citySlug: String) -> List<Block>,
) {
    /** Insertion order, oldest first — a repeat load re-inserts, so the head is always the
     *  least recently loaded city. */
    private val resident = LinkedHashMap<String, List<Block>>()
    private val mutex = Mutex()

    /** Every block held across the resident cities. */
    val blocks: List<Block> get() = resident.values.flatten()

    /** The resident city ids, oldest first. */
    val residentCityIds: List<String> get() = resident.keys.toList()

    /**
     * Load [cityId] unless it is already resident. Runs under a lock, so overlapping calls cannot
     * fetch the same city at the same time.
     */
    suspend fun load(cityId: String, citySlug: String): CityBundleLoad = mutex.withLock {
        // Removing and re-inserting moves the city to the tail, marking it most recently loaded; a
        // resident city is returned without a fetch.
        resident.remove(cityId)?.let {
            resident[cityId] = it
            return@withLock CityBundleLoad(it, becameResident = false)
        }

        // Fetch under the lock too, so two loads cannot both pass the eviction check against
        // the same not-yet-inserted map.
        val fetched = fetch(citySlug)

        // An empty bundle leaves the map unchanged and is not kept.
        if (fetched.isEmpty()) return@withLock CityBundleLoad(emptyList(), becameResident = false)

        // Inserted only after the empty check, so an empty fetch, or one that throws, evicts
        // nothing.
        resident[cityId] = fetched
        // Evicts from the head, oldest first. With limit 3 and cities A, B, C resident, loading D
        // drops A.
        while (resident.size > limit) resident.remove(resident.keys.first())
        CityBundleLoad(fetched, becameResident = true)
    }

    /** Drops every resident city. */
    fun evictAll() = resident.clear()

    internal companion object {
        /** The default number of cities kept resident. */
        const val residentCityLimit = 3
    }
}
