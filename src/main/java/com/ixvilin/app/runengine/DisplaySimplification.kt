/*
 * Holds a single shared compile-time constant, a tolerance of 5.0 meters.
 */
package com.ixvilin.app.runengine

object DisplaySimplification {
    const val toleranceMeters = 5.0
}
