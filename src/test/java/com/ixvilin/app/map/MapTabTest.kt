/*
 * Tests the Map tab end to end through Host commands and the MapLibre map found in the view tree.
 * signUpNewRunner puts a fresh account on the Map tab, map finds the map view, and features reads
 * a GeoJSON source from the map's style. The tests check the location prompt through refusal and
 * Settings, the blocks and crest around a GPS fix, the banner after panning to a city that is not
 * live, and the contested-block alert leading to a run.
 */
package com.ixvilin.app.map

import android.app.Application
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.ixvilin.app.shell.LocationGate
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new runner signs up; the Map tab's location request is then on screen. */
internal fun Host.signUpNewRunner(email: String = "runner${System.nanoTime()}@mail.example") {
    // The default address adds System.nanoTime, so each call makes a new account.
    listOf("tap New here? Create an account", "type Email = $email", "type Password = secret1", "tap CREATE ACCOUNT", "tap I CONFIRM")
        .forEach(::command)
    // Gives boot time to finish before the screen text is checked for the sheet.
    settle(1_000)
    // The display-name sheet of a new account, when it shows, keeps the suggested name.
    if (screen().contains("  Save\n")) command("tap Save")
}

/** The first map view on screen (the idle map or the run map), as the stand-in keeps it. */
internal fun Host.map(): MapLibreMap {
    var found: MapLibreMap? = null
    fun walk(v: View) {
        // The first map found wins. found is read only after onActivity returns, so the callback
        // must have run by then.
        if (v is MapView) v.getMapAsync { if (found == null) found = it }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    scenario.onActivity { walk(it.window.decorView) }
    // With no map view in the window, the call fails instead of returning null.
    return found ?: error("no map on screen")
}

internal fun Host.features(source: String): List<Feature> =
    (map().style?.getSource(source) as GeoJsonSource).geoJson?.features().orEmpty()

@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val host by lazy { Host(rule).launch() }

    @After
    fun close() = host.close()

    @Test
    fun locationIsAskedForAgainAfterARefusalAndSettingsAreOfferedAfterAFinalOne() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val pm = shadowOf(app.packageManager)
        // With rationale allowed, a denial counts as one the app may still ask about again.
        LocationGate.permissions.forEach { pm.setShouldShowRequestPermissionRationale(it, true) }
        host.signUpNewRunner()
        host.command("deny")
        rule.onNodeWithText("The map needs your location").assertExists()
        // With rationale now off, the next denial counts as final, so the prompt offers Settings
        // instead.
        LocationGate.permissions.forEach { pm.setShouldShowRequestPermissionRationale(it, false) }
        host.command("tap Allow location")
        host.command("deny")
        host.command("tap Open settings")
        // Every started activity is drained, so the Settings intent is found wherever it falls
        // among them.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // The Settings screen must be the details page of this app's own package.
        assertTrue(started.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS && it.data?.schemeSpecificPart == app.packageName })
        // Location allowed in Settings: back in the app, the map takes the prompt's place.
        shadowOf(app).grantPermissions(*LocationGate.permissions)
        // Returning from the background is what makes the gate check the permission again.
        host.command("background")
        host.command("foreground")
        rule.onNodeWithText("The map needs your location").assertDoesNotExist()
    }

    @Test
    fun aFixInTheCityShowsItsBlocksAndTheOwnersCrestAndPanningFarAwayShowsTheLiveCities() {
        host.signUpNewRunner()
        host.command("allow")
        // A fix at the backend's own coordinates puts the runner inside its live city.
        host.command("gps ${Backend.LAT} ${Backend.LNG}")
        host.settle(1_000)
        val blocks = host.features(IdleMapLayer.source)
        // Nine blocks are loaded around the fix, and exactly one of them is marked owned.
        assertEquals(9, blocks.size)
        assertEquals(listOf("lisbon-A1"), blocks.filter { it.getBooleanProperty(BlockAttribute.owned) }.map { it.id() })
        // The owner's crest label appears on the map.
        rule.onNodeWithText("TAG").assertExists()
        rule.onNodeWithText("IXVILIN is live in Lisbon").assertDoesNotExist()
        // Pan to Porto (not live yet): once the camera settles, the map reloads for the new viewport.
        host.scenario.onActivity { host.map().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(41.1579, -8.6291), 15.0)) }
        host.settle(1_000)
        // Far from every live city, the map names the live one instead of showing blocks.
        rule.onNodeWithText("IXVILIN is live in Lisbon").assertExists()
    }

    @Test
    fun aContestedBlockOfMySquadRaisesTheAlertWhoseTapOpensTheBlockSheet() {
        host.signUpNewRunner()
        host.command("allow")
        // The invite link joins the squad that owns the contested block, which makes the block
        // this runner's.
        host.command("open https://runclub.example/s/${Backend.INVITE_CODE}")
        host.command("tap Join squad")
        host.command("tap Map")
        host.command("gps ${Backend.LAT} ${Backend.LNG}")
        // The contest is made on the backend, so the screen learns of it only through a refresh.
        host.backend.contest("lisbon-A1", "ALF")
        // Coming back to the foreground refreshes the ownership on screen.
        host.command("background")
        host.command("foreground")
        host.settle(1_000)
        // The alert names the block by the label that follows the city prefix.
        rule.onNodeWithText("Block A1 is contested").assertExists()
        host.command("tap Block A1 is contested")
        rule.onNodeWithText("Contest ends in", substring = true).assertExists()
        host.command("tap Run to defend")
        // The sheet's defend action ends on the run screen's start control.
        rule.onNodeWithText("Start run").assertExists()
    }
}
