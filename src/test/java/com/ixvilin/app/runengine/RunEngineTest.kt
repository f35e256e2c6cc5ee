package com.ixvilin.app.runengine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/** The run engine's rules on made tracks around one 100 m × 100 m block (local metres, x east, y north). */
class RunEngineTest {
    private val lat0 = 52.52
    private val lon0 = 13.40
    private fun at(x: Double, y: Double) =
        Coordinate(lat0 + y / 111_132.92, lon0 + x / (111_412.84 * cos(lat0 * Math.PI / 180)))

    private val block = Block("A", "city", listOf(at(0.0, 0.0), at(100.0, 0.0), at(100.0, 100.0), at(0.0, 100.0), at(0.0, 0.0)))

    /** One lap 3 m outside the outline, anticlockwise from the south-west corner: 424 m. */
    private val lap = arrayOf(-3.0 to -3.0, 103.0 to -3.0, 103.0 to 103.0, -3.0 to 103.0, -3.0 to -3.0)

    private var clock = 0L

    private fun session() = RunSession("squad", listOf(block), startedAtMs = clock)

    /** Points about every 5 m along the corners, starting at the first corner. */
    private fun walk(vararg corners: Pair<Double, Double>): List<Pair<Double, Double>> {
        val out = mutableListOf(corners[0])
        for (i in 1 until corners.size) {
            val (ax, ay) = corners[i - 1]
            val (bx, by) = corners[i]
            val n = maxOf(1, (hypot(bx - ax, by - ay) / 5.0).roundToInt())
            for (k in 1..n) out += (ax + (bx - ax) * k / n) to (ay + (by - ay) * k / n)
        }
        return out
    }

    /** One fix every 2 s at running speed. */
    private fun RunSession.go(points: List<Pair<Double, Double>>, accuracy: Double = 5.0, speed: Double = 2.5) {
        for ((x, y) in points) {
            val c = at(x, y)
            ingest(LocationSample(c.latitude, c.longitude, clock, accuracy, speed))
            clock += 2_000
        }
    }

    /** A lap with a one-minute pause on the east side; the runner resumes [jump] metres further north. */
    private fun lapWithGap(jump: Double) = session().apply {
        go(walk(-3.0 to -3.0, 103.0 to -3.0, 103.0 to 30.0))
        pause(clock)
        clock += 60_000
        resume(clock)
        go(walk(103.0 to 30.0 + jump, 103.0 to 103.0, -3.0 to 103.0, -3.0 to -3.0))
    }

    @Test
    fun lapsAroundBlockEncircleItOnceWithFullHeatAndPerimeterDistance() {
        val s = session()
        s.go(walk(*lap) + walk(*lap).drop(1))
        s.finish(clock)

        assertEquals(setOf("A"), s.encircledBlockIds)
        // The second lap closes the loop again, but the first detection wins.
        assertEquals(listOf("A"), s.recentEncirclementEvents.map { it.blockId })
        assertEquals(100.0, s.optimisticHeat.getValue("A"), 0.0)
        // Smoothing cuts the corners a little: within 5% of two 424 m laps.
        assertEquals(2 * 424.0, s.distanceMeters, 2 * 424.0 * 0.05)
    }

    @Test
    fun oneSideOutAndBackGivesPartialHeatAndNoEncirclement() {
        val s = session()
        // 200 m ending where it began: close enough and long enough, but it encloses nothing.
        s.go(walk(0.0 to -3.0, 100.0 to -3.0, 0.0 to -3.0))

        // 80 × 100/400: the side walked twice counts once.
        assertEquals(20.0, s.optimisticHeat.getValue("A"), 0.5)
        assertEquals(setOf(0), s.edgesCoveredByBlock.getValue("A"))
        assertTrue(s.encircledBlockIds.isEmpty())
    }

    @Test
    fun loopThatStopsShortOfItsStartIsNoEncirclement() {
        val s = session()
        // Three sides and most of the fourth, ending 43 m from the start.
        s.go(walk(-3.0 to -3.0, 103.0 to -3.0, 103.0 to 103.0, -3.0 to 103.0, -3.0 to 40.0))

        assertTrue(s.encircledBlockIds.isEmpty())
        assertEquals(80.0 * 360 / 400, s.optimisticHeat.getValue("A"), 1.0)
    }

    @Test
    fun onlyFixesWithin15mOfTheOutlineAreAdjacent() {
        fun adjacent(x: Double, y: Double): Boolean {
            val c = at(x, y)
            return AdjacencyDetector.blocksAdjacentTo(LocationSample(c.latitude, c.longitude, 0L), listOf(block)).isNotEmpty()
        }
        // 10 m south, 20 m south, 20 m east, 50 m inside (far from every edge).
        assertEquals(listOf(true, false, false, false), listOf(adjacent(50.0, -10.0), adjacent(50.0, -20.0), adjacent(120.0, 50.0), adjacent(50.0, 50.0)))
    }

    @Test
    fun pauseCountsNeitherTimeNorTheJumpNorFixesWhilePaused() {
        val s = session()
        s.go(walk(0.0 to -3.0, 50.0 to -3.0))
        s.pause(clock)
        s.go(walk(50.0 to -3.0, 50.0 to -100.0)) // dropped
        clock += 600_000
        s.resume(clock)
        // Resumes 250 m away: a jump beyond the 60 m bridge ceiling.
        s.go(walk(300.0 to -3.0, 350.0 to -3.0))
        s.finish(clock)

        assertEquals(22, s.rawTrail.size)
        assertEquals(0.0, s.bridgedDistanceMeters, 0.0)
        // The 100 m walked, less the smoothing lag left unbanked at the pause; not the 250 m jump.
        assertEquals(100.0, s.distanceMeters, 20.0)
        val d = s.finalDurations
        assertEquals((600_000 + 20 * 2_000) / 1000.0, d.pausedSeconds, 1e-9)
        assertEquals(d.grossSeconds - d.pausedSeconds, d.netSeconds, 1e-9)
    }

    @Test
    fun gapInsideALoopOnlyEncirclesWhenTheBridgeIsShortEnoughToCount() {
        val near = lapWithGap(40.0)
        assertEquals(setOf("A"), near.encircledBlockIds)
        assertEquals(40.0, near.bridgedDistanceMeters, 0.5)
        assertEquals(1, near.bridgesCredited("A"))

        val far = lapWithGap(70.0)
        assertTrue(far.encircledBlockIds.isEmpty())
        assertEquals(0.0, far.bridgedDistanceMeters, 0.0)
    }

    @Test
    fun replayRebuildsProgressAndGapsButAnnouncesNothing() {
        for ((jump, encircled) in listOf(40.0 to setOf("A"), 70.0 to emptySet())) {
            val live = lapWithGap(jump)
            val replayed = session().apply { replay(live.rawTrail, live.gaps) }
            assertEquals(encircled, replayed.encircledBlockIds)
            assertEquals(live.distanceMeters, replayed.distanceMeters, 30.0)
            assertTrue(replayed.recentEncirclementEvents.isEmpty())
        }
    }

    @Test
    fun inaccurateFixIsKeptRawButNeitherScoredNorCounted() {
        val points = walk(*lap)
        val clean = session().apply { go(points); finish(clock) }

        val s = session()
        s.go(points.take(40))
        s.go(listOf(300.0 to 300.0), accuracy = 50.0)
        s.go(points.drop(40))
        s.finish(clock)

        assertEquals(1, s.coarseFixCount)
        assertEquals(points.size + 1, s.rawTrail.size)
        assertEquals(clean.distanceMeters, s.distanceMeters, 1e-6)
        assertEquals(setOf("A"), s.encircledBlockIds)
    }

    @Test
    fun standingStillWithJitterBanksNoDistance() {
        val s = session()
        // 60 fixes at a standstill wandering ±15 m; raw, that is about 550 m of "movement".
        s.go(List(60) { i -> 50.0 + 15 * sin(i * PI / 5) to -20.0 + 15 * cos(i * PI / 3) }, speed = 0.2)
        s.finish(clock)

        // Only the smoothing window's warm-up, before five slow fixes settle the run, may bank anything.
        assertTrue("banked ${s.distanceMeters}", s.distanceMeters < 25.0)
    }

    @Test
    fun displaySimplificationDropsOnlyPointsWithinTolerance() {
        val line = listOf(at(0.0, 0.0), at(50.0, 2.0), at(100.0, 0.0), at(150.0, 20.0), at(200.0, 0.0))
        assertEquals(listOf(line[0], line[2], line[3], line[4]), Polyline.simplified(line, DisplaySimplification.toleranceMeters))
    }
}
