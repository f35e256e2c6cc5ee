package com.ixvilin.app.squad

/** Default item lambda that yields null for every item. */
object TileGridDefaultKey {
    /**
     * A null key makes the lazy grid fall back to position-based keys.
     */
    operator fun invoke(item: Any?): Nothing? = null
}
