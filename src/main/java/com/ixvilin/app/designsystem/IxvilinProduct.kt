package com.ixvilin.app.designsystem

/**
 * User-facing product identity and copy.
 */
object IxvilinProduct {
    const val name = "IXVILIN"

    const val supportEmail = "support@app.example"
    const val supportMailUrl = "mailto:support@app.example"

    const val termsUrl = "https://app.example/nutzungsbedingungen.html"
    const val privacyPolicyUrl = "https://app.example/datenschutz.html"
    const val communityGuidelinesUrl =
        "https://app.example/nutzungsbedingungen.html#community-guidelines"
    const val supportPageUrl = "https://app.example/support.html"
    const val impressumUrl = "https://app.example/impressum.html"

    const val liveCitiesDetail = "Blocks appear when you're in one of them."

    val liveCitiesFallback = listOf(
        "Frankfurt",
        "Munich",
        "Cologne",
        "Hamburg",
        "Berlin",
        "Cupertino & Sunnyvale",
        "Cork",
    )

    /**
     * Catalog slug → public display name. Slugs are stable; names are what we show.
     */
    private val liveCityDisplayNamesBySlug: Map<String, String> = mapOf(
        "frankfurt" to "Frankfurt",
        "munich" to "Munich",
        "cologne" to "Cologne",
        "hamburg" to "Hamburg",
        "berlin" to "Berlin",
        "cupertino-sunnyvale" to "Cupertino & Sunnyvale",
        "cork" to "Cork",
    )

    /**
     * mapOf keeps insertion order, so the order of the map entries above is the preferred display
     * order.
     */
    private val liveCitiesPreferredOrder = liveCityDisplayNamesBySlug.keys.toList()

    /**
     * [cities] as (slug, backendFallbackDisplayName) pairs → public labels: known slugs in
     * preferred order, then unknown ones in their given order.
     */
    fun liveCityDisplayNames(cities: List<Pair<String, String>>): List<String> {
        // If a slug appears twice, the last pair wins. Only membership is used here, so a known
        // slug is listed once.
        val map = cities.toMap()
        val ordered = liveCitiesPreferredOrder
            .filter { it in map }
            .map { liveCityDisplayNamesBySlug.getValue(it) }
        // Only unknown slugs reach here, so the lookup misses and the backend name is used.
        // Repeated unknown slugs are each listed again. Example: [cork, paris, berlin] gives
        // Berlin, Cork, Paris.
        val appendix = cities
            .filter { it.first !in liveCitiesPreferredOrder }
            .map { (slug, fallback) -> liveCityDisplayNamesBySlug[slug] ?: fallback }
        return ordered + appendix
    }

    /** Headline listing the live cities, falling back to [liveCitiesFallback] when empty. */
    fun liveCitiesHeadline(displayNames: List<String>): String {
        // Falling back here means the headline never ends in an empty list.
        val names = displayNames.ifEmpty { liveCitiesFallback }
        // Three names give "A, B and C". Two give "A and B", with no comma before "and".
        val joined = when (names.size) {
            1 -> names[0]
            else -> "${names.dropLast(1).joinToString(", ")} and ${names.last()}"
        }
        return "$name is live in $joined"
    }

    const val notificationsPrimerCopy =
        "Get notified when your squad's blocks are contested or lost, and when a runner asks to join your squad."
}
