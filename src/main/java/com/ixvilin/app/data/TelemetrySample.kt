/*
 * One timestamped reading of memory, CPU, power, scene and block counts; memory or CPU may be
 * absent.
 */
package com.ixvilin.app.data

data class TelemetrySample(
    val atMs: Long,
    val footprintMb: Double?,
    val cpuPercent: Double?,
    val thermalState: String,
    val lowPowerMode: Boolean,
    val scenePhase: String,
    val trailCount: Int,
    val blocksHeld: Int,
    val blocksInView: Int,
)
