/*
 * The idle territory map: one MapLibre MapView with the basemap style, block polygons styled from
 * their IdleBlockFeature props (keys in BlockAttribute), hatch sprites for held and contested
 * blocks, pending claims, and the owning squads' crests laid over the map in Compose. The camera
 * follows [camera] unless that viewport is one this canvas reported itself; each settled camera
 * is reported through onViewportChange, and a tap reports its map position through onTap.
 */
package com.ixvilin.app.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.gson.JsonObject
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.designsystem.toHex
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import kotlin.math.ln

/**
 * map and sources start empty and are filled asynchronously by the map and style callbacks; the
 * camera and data effects below wait for them and rerun once they are set.
 */
@Composable
fun IdleMapCanvas(
    blocks: List<IdleBlockFeature>,
    pending: List<PendingClaim>,
    fullHeld: List<Pair<Block, String>>,
    resolver: SquadTinctureResolver,
    camera: MapViewport?,
    onViewportChange: (MapViewport) -> Unit,
    onTap: (Coordinate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Created once per composition; MapLibre.getInstance must run before a MapView is built, and
    // onCreate gets no saved state.
    val mapView = remember {
        MapLibre.getInstance(context)
        MapView(context).also { it.onCreate(null) }
    }
    // The listeners are registered once inside getMapAsync, so they read these updated states to
    // reach the latest callbacks.
    val reportViewport by rememberUpdatedState(onViewportChange)
    val reportTap by rememberUpdatedState(onTap)

    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var sources by remember { mutableStateOf<Map<String, GeoJsonSource>>(emptyMap()) }
    // The last settled viewport; a camera equal to it came from this canvas and is not applied.
    var viewport by remember { mutableStateOf<MapViewport?>(null) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        lifecycle.addObserver(observer)
        // Tears the view down in reverse order of start-up, after removing the observer so no
        // later lifecycle event reaches a destroyed view.
        onDispose {
            lifecycle.removeObserver(observer)
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    DisposableEffect(Unit) {
        val styleFile = IxvilinBasemapStyle.writeStyleToDisk(context.cacheDir)
        mapView.getMapAsync { mapLibreMap ->
            mapLibreMap.uiSettings.apply {
                // Keeps the map north-up and flat, which the linear crest placement further down
                // assumes.
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
                isLogoEnabled = false
                isCompassEnabled = false
            }
            // The zoom floor comes from the basemap span gate, so the user cannot zoom out past
            // it.
            mapLibreMap.setMinZoomPreference(MapLibreZoom.zoom(IdleMapZoomGates.maxLatitudeSpanForBasemap))
            mapLibreMap.setStyle(Style.Builder().fromUri("file://${styleFile.absolutePath}")) { style ->
                HatchSprite.all.forEach { style.addImage(it.name, it.bitmap()) }
                // Set only after both sources are on the style; this triggers the data effect to
                // write the first GeoJSON.
                sources = listOf(IdleMapLayer.source, IdleMapLayer.claimSource)
                    .associateWith { id -> GeoJsonSource(id).also(style::addSource) }
                installIdleLayers(style)
            }
            // Fires after gestures and after moveCamera alike; viewport is stored before
            // reporting, so an echoed camera equals it and is skipped.
            mapLibreMap.addOnCameraIdleListener {
                val settled = mapLibreMap.readRunViewport()
                viewport = settled
                reportViewport(settled)
            }
            mapLibreMap.addOnMapClickListener { point ->
                reportTap(Coordinate(point.latitude, point.longitude))
                // Returning true consumes the click.
                true
            }
            map = mapLibreMap
        }
        // Clearing map stops camera moves once this effect leaves composition.
        onDispose { map = null }
    }

    // Moves only to viewports the store set (first fix, later frames), never back to a reported one.
    LaunchedEffect(map, camera) {
        val mapLibreMap = map ?: return@LaunchedEffect
        val target = camera ?: return@LaunchedEffect
        // Example: the user pans, the idle listener stores and reports V, and the store sends back
        // camera V; it equals viewport, so the map does not jump.
        if (target == viewport) return@LaunchedEffect
        val centre = LatLng(target.center.latitude, target.center.longitude)
        val zoom = MapLibreZoom.zoom(target.latitudeSpan)
        mapLibreMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, zoom))
        // MapLibreZoom assumes one map height; once laid out, zoom so this view shows the store's span.
        val shown = mapLibreMap.readRunViewport().latitudeSpan
        // Example: target span 0.02, but after the first move the view shows 0.04;
        // ln(0.04/0.02)/ln 2 = 1, so one more zoom level halves the span to 0.02. The check skips
        // a view not yet laid out, whose span is 0 and would give an infinite log.
        if (shown > 0) mapLibreMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, zoom + ln(shown / target.latitudeSpan) / ln(2.0)))
    }

    // Unowned blocks are shown only up to their latitude-span gate; before any viewport is read
    // they are shown.
    val showUnowned = (viewport?.latitudeSpan ?: 0.0) <= IdleMapZoomGates.maxLatitudeSpanForUnownedBlocks
    // Reruns when the sources appear, when either list changes, or when zooming crosses the gate.
    LaunchedEffect(sources, blocks, pending, showUnowned) {
        // Before the style loads there is nothing to write to; the effect reruns when sources is
        // set.
        if (sources.isEmpty()) return@LaunchedEffect
        sources[IdleMapLayer.source]?.setGeoJson(
            blocks.filter { showUnowned || it.owned }.map { it.asFeature() }.asCollection(),
        )
        sources[IdleMapLayer.claimSource]?.setGeoJson(
            pending.map { it.boundary.asPolygonFeature(JsonObject(), it.blockId) }.asCollection(),
        )
    }

    BoxWithConstraints(modifier) {
        // The factory returns the remembered view, so recomposition never creates a second map.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        val region = viewport
        val width = maxWidth.value
        val height = maxHeight.value
        // Placements and culling are recomputed only when the held blocks, the viewer's squad, the
        // viewport or the box size change.
        val crests = remember(fullHeld, resolver.mySquadId, region, width, height) {
            TerritoryLayout.visible(TerritoryLayout.placements(fullHeld, resolver.mySquadId), region, width, height)
        }
        // No crests are drawn until the first viewport has been read.
        if (region != null) {
            crests.forEach { placement ->
                // Screen point of the anchor, with the same linear mapping TerritoryLayout culls by.
                val x = width / 2f + ((placement.anchor.longitude - region.center.longitude) * width / region.longitudeSpan).toFloat()
                val y = height / 2f + ((region.center.latitude - placement.anchor.latitude) * height / region.latitudeSpan).toFloat()
                Box(
                    Modifier.layout { measurable, constraints ->
                        val mark = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                        layout(mark.width, mark.height) {
                            // x and y are in dp and are converted to pixels; subtracting half the
                            // mark's size centres it on the anchor.
                            mark.place(x.dp.roundToPx() - mark.width / 2, y.dp.roundToPx() - mark.height / 2)
                        }
                    },
                ) {
                    TerritoryCrestMark(placement, resolver)
                }
            }
        }
    }
}

/**
 * Builds the idle layers over the two sources; each layer reads per-feature keys written by
 * asFeature, and the filters split one source across several layers.
 */
private fun installIdleLayers(style: Style) {
    // Compares against a literal boolean, so a feature missing the key matches neither isTrue nor
    // isFalse.
    fun isTrue(key: String) = Expression.eq(Expression.get(key), Expression.literal(true))
    fun isFalse(key: String) = Expression.eq(Expression.get(key), Expression.literal(false))
    val fillColor = PropertyFactory.fillColor(Expression.toColor(Expression.get(BlockAttribute.fill)))
    val fillAlpha = PropertyFactory.fillOpacity(Expression.get(BlockAttribute.fillAlpha))
    val stroke = PropertyFactory.lineColor(Expression.toColor(Expression.get(BlockAttribute.stroke)))
    val strokeWidth = PropertyFactory.lineWidth(Expression.get(BlockAttribute.strokeWidth))
    val claimColor = Tincture.Ember.onDarkMap.toHex()

    // List order is draw order from the bottom up: unowned fill, owned fill, hatch, contested
    // hatch, outlines, then pending claims on top.
    val layers = listOf(
        FillLayer(IdleMapLayer.fillUnowned, IdleMapLayer.source)
            .withProperties(fillColor, fillAlpha).withFilter(isFalse(BlockAttribute.owned)),
        FillLayer(IdleMapLayer.fillOwned, IdleMapLayer.source)
            .withProperties(fillColor, fillAlpha).withFilter(isTrue(BlockAttribute.owned)),
        FillLayer(IdleMapLayer.fillHatch, IdleMapLayer.source)
            .withProperties(
                PropertyFactory.fillPattern(Expression.get(BlockAttribute.hatch)),
                PropertyFactory.fillOpacity(Expression.get(BlockAttribute.hatchAlpha)),
            )
            .withFilter(isTrue(BlockAttribute.hatched)),
        FillLayer(IdleMapLayer.fillHatchContested, IdleMapLayer.source)
            .withProperties(
                PropertyFactory.fillPattern(Expression.literal(HatchSprite.contestedName)),
                PropertyFactory.fillOpacity(IdleMapLayer.contestedBarOpacity.toFloat()),
            )
            .withFilter(isTrue(BlockAttribute.contested)),
        LineLayer(IdleMapLayer.lineSolid, IdleMapLayer.source)
            .withProperties(stroke, strokeWidth, PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND))
            .withFilter(isFalse(BlockAttribute.contested)),
        // Dash lengths are in line widths, so the pattern is scaled by the contested outline width.
        LineLayer(IdleMapLayer.lineContested, IdleMapLayer.source)
            .withProperties(
                stroke,
                strokeWidth,
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineDasharray(
                    AthleticDark.contestedDashPattern.map { it / AthleticDark.contestedOutlineStrokeWidth }.toTypedArray(),
                ),
            )
            .withFilter(isTrue(BlockAttribute.contested)),
        FillLayer(IdleMapLayer.claimFill, IdleMapLayer.claimSource)
            .withProperties(
                PropertyFactory.fillColor(claimColor),
                PropertyFactory.fillOpacity(AthleticDark.pendingClaimFillOpacity),
            ),
        LineLayer(IdleMapLayer.claimLine, IdleMapLayer.claimSource)
            .withProperties(
                PropertyFactory.lineColor(claimColor),
                PropertyFactory.lineOpacity(AthleticDark.pendingClaimStrokeOpacity),
                PropertyFactory.lineWidth(AthleticDark.pendingClaimStrokeWidth),
                PropertyFactory.lineDasharray(AthleticDark.pendingClaimDashPattern.toTypedArray()),
            ),
    )
    // Overlays go under the style's street labels when that layer exists, in list order.
    val labelAnchor = style.getLayer("street-label")
    // addLayerBelow places each layer directly under the label layer, so later layers end up above
    // earlier ones and the list order is kept.
    layers.forEach { layer ->
        if (labelAnchor != null) style.addLayerBelow(layer, "street-label") else style.addLayer(layer)
    }
}

/** Writes the [BlockAttribute] keys the idle layers read; the block id becomes the feature id. */
private fun IdleBlockFeature.asFeature(): Feature {
    // Every key the layer expressions read is written; the hatch key alone is optional.
    val props = JsonObject().apply {
        addProperty(BlockAttribute.owned, owned)
        addProperty(BlockAttribute.fill, fill)
        addProperty(BlockAttribute.fillAlpha, fillAlpha)
        addProperty(BlockAttribute.stroke, stroke)
        addProperty(BlockAttribute.strokeWidth, strokeWidth)
        addProperty(BlockAttribute.contested, contested)
        // The hatched flag lets the hatch layer filter out features with no pattern name, instead
        // of resolving a missing image.
        addProperty(BlockAttribute.hatched, hatch != null)
        hatch?.let { addProperty(BlockAttribute.hatch, it) }
        addProperty(BlockAttribute.hatchAlpha, hatchAlpha)
    }
    return ring.asPolygonFeature(props, blockId)
}

/** A GeoJSON polygon in longitude-latitude order, closed if the ring is not. */
private fun List<Coordinate>.asPolygonFeature(properties: JsonObject, id: String): Feature {
    // GeoJSON points take longitude first.
    val ring = map { Point.fromLngLat(it.longitude, it.latitude) }
    // Example: ring A, B, C becomes A, B, C, A; an already closed ring and an empty ring are left
    // unchanged.
    val closed = if (ring.isNotEmpty() && ring.first() != ring.last()) ring + ring.first() else ring
    // A single outer ring with no holes, carrying the given properties and id.
    return Feature.fromGeometry(Polygon.fromLngLats(listOf(closed)), properties, id)
}
