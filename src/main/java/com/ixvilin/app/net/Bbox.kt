package com.ixvilin.app.net

import java.util.Locale

/**
 * The `bbox` query value for runslot states: "minLng,minLat,maxLng,maxLat", longitude first as in
 * GeoJSON, with a dot decimal separator whatever the device locale.
 */
fun bbox(minLng: Double, minLat: Double, maxLng: Double, maxLat: Double): String =
    String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", minLng, minLat, maxLng, maxLat)
