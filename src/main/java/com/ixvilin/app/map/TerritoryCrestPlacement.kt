package com.ixvilin.app.map

import com.ixvilin.app.runengine.Coordinate

/** Territory mark POI. */
data class TerritoryCrestPlacement(
    val squadId: String,
    val anchor: Coordinate,
    /** Territory area in m², used for display priority. */
    val areaM2: Double,
    val isMine: Boolean,
) {
    /** Deterministic priority: grows with territory area, with a bonus for own marks. */
    val displayPriority: Double
        get() {
            // Areas of 1,000 m² or less get 300. Areas of about 31,623 m² or more get 900. Own
            // marks add 50, for a maximum of 950.
            val log = kotlin.math.log10(areaM2.coerceAtLeast(1.0))
            val normalised = ((log - 3.0) / 1.5).coerceIn(0.0, 1.0)
            return 300.0 + normalised * 600.0 + if (isMine) 50.0 else 0.0
        }
}
