package com.ixvilin.app.map

import com.ixvilin.app.runengine.Block

/** The result of offering a city to [CityBundles.load]. */
data class CityBundleLoad(
    /** The city's runslots. */
    val blocks: List<Block>,
    /** `true` only when these runslots were freshly fetched and kept. `false` for an already
     *  resident city and for a fetch that returned nothing. */
    val becameResident: Boolean,
)
