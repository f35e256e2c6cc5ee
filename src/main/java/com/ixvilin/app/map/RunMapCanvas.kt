/*
 * Shows a run on a MapLibre map inside Compose: it hosts one MapView, loads a basemap style from
 * the cache directory, and draws run features into five GeoJSON sources styled by fixed layers.
 * Sources and layers exist only after the style loads, and the camera-idle listener feeds the
 * visible viewport back into state. Each change of state, viewport or height rebuilds the features
 * and pushes them into the sources. A separate effect moves the camera to follow the runner, first
 * with a fixed initial zoom and afterwards only when RunCameraPolicy allows it. The single-letter
 * feature property keys written below must match the keys the layer expressions read.
 */
package com.ixvilin.app.map

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.gson.JsonObject
import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.designsystem.toHex
import com.ixvilin.app.runengine.Coordinate
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

@Composable
fun RunMapCanvas(state: RunCanvasState, modifier: Modifier = Modifier) {
  val context = LocalContext.current

  // The view is created once and kept across recompositions; MapLibre.getInstance runs first
  // because MapLibre must be initialised before a MapView is built, and onCreate gets null since
  // there is no saved state.
  val mapView = remember {
    MapLibre.getInstance(context)
    MapView(context).also { it.onCreate(null) }
  }

  var map by remember { mutableStateOf<MapLibreMap?>(null) }
  var sources by remember { mutableStateOf<Map<String, GeoJsonSource>>(emptyMap()) }
  var viewport by remember { mutableStateOf<MapViewport?>(null) }
  var lastRecenterAtMs by remember { mutableStateOf(0L) }
  var didInitialFit by remember { mutableStateOf(false) }

  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // Forwards host lifecycle events to the MapView, and on dispose pauses, stops and destroys it in
  // that order so the view is torn down when it leaves composition.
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
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      mapView.onStart()
    }
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
      mapView.onResume()
    }
    lifecycle.addObserver(observer)
    onDispose {
      lifecycle.removeObserver(observer)
      mapView.onPause()
      mapView.onStop()
      mapView.onDestroy()
    }
  }

  DisposableEffect(Unit) {
    // The style is written to disk on every start of this effect and then loaded through a file
    // URI.
    val styleFile = IxvilinBasemapStyle.writeStyleToDisk(context.cacheDir)
    mapView.getMapAsync { mapLibreMap ->
      mapLibreMap.uiSettings.apply {
        isRotateGesturesEnabled = false
        isTiltGesturesEnabled = false
        isLogoEnabled = false
        isCompassEnabled = false
      }
      mapLibreMap.setMinZoomPreference(MapLibreZoom.zoom(IdleMapZoomGates.maxLatitudeSpanForBasemap))

      // The sources are created only in the style-loaded callback, so until then the map is empty
      // and the source-update effect skips its work.
      mapLibreMap.setStyle(Style.Builder().fromUri("file://${styleFile.absolutePath}")) { style ->
        sources = listOf(
          SRC_BLOCKS,
          SRC_TILE_HATCH,
          SRC_COVERED_ARC,
          SRC_OWN_TRACE,
          SRC_MARKERS
        ).associateWith { id ->
          GeoJsonSource(id).also(style::addSource)
        }
        installRunLayers(style)
      }
      // Every time the camera settles, the visible bounds are stored, which rebuilds the features
      // with a new hatch pitch and gives RunCameraPolicy the current view.
      mapLibreMap.addOnCameraIdleListener {
        viewport = mapLibreMap.readRunViewport()
      }
      map = mapLibreMap
    }
    onDispose { map = null }
  }

  BoxWithConstraints(modifier) {
    val viewportHeightDp = maxHeight

    // Before any viewport has been read, the opening span is used as the latitude span, the same
    // value the first camera move passes to MapLibreZoom.zoom.
    val features = remember(state, viewport, viewportHeightDp) {
      RunCanvasFeatureBuilder.build(
        state = state,
        pitchMeters = RunHatchGeometry.pitchMeters(
          latitudeSpan = viewport?.latitudeSpan ?: MapPolling.openingSpanDegrees,
          mapHeightPoints = viewportHeightDp.value
        ),
        tinctureFor = { squadId -> SquadTinctureResolver(mySquadId = state.ownSquadId).tincture(squadId) }
      )
    }

    // This effect also reruns when the sources first become non-empty, so features built before
    // the style loaded are still drawn.
    LaunchedEffect(sources, features) {
      if (sources.isEmpty()) return@LaunchedEffect
      sources[SRC_BLOCKS]?.setGeoJson(features.blocks.map { it.asFeature() }.asCollection())
      sources[SRC_TILE_HATCH]?.setGeoJson(features.hatch.map { it.asFeature() }.asCollection())
      // Arcs get no properties because both arc layers use fixed colours and widths.
      sources[SRC_COVERED_ARC]?.setGeoJson(features.arcs.map { it.asLineFeature(JsonObject()) }.asCollection())
      sources[SRC_OWN_TRACE]?.setGeoJson(features.trace.map { it.asFeature() }.asCollection())
      sources[SRC_MARKERS]?.setGeoJson(
        listOfNotNull(
          features.start?.let { it.asMarker("start") },
          features.finish?.let { it.asMarker("finish") },
          features.runner?.let { it.asMarker("runner") }
        ).asCollection()
      )
    }

    // Keyed on the map, the runner position and the follow flag, so it runs again on each new
    // runner fix, and it does nothing until the map and a runner both exist.
    LaunchedEffect(map, state.runner, state.followRunner) {
      val mapLibreMap = map ?: return@LaunchedEffect
      val runner = state.runner ?: return@LaunchedEffect
      val nowMs = System.currentTimeMillis()
      if (!state.followRunner) return@LaunchedEffect

      // The first fix centres the runner at a fixed zoom without asking the policy and starts the
      // recenter timer from then.
      if (!didInitialFit) {
        didInitialFit = true
        lastRecenterAtMs = nowMs
        mapLibreMap.moveCamera(
          CameraUpdateFactory.newLatLngZoom(
            LatLng(runner.latitude, runner.longitude),
            MapLibreZoom.zoom(MapPolling.openingSpanDegrees)
          )
        )
        // The viewport is read right away instead of waiting for the idle listener, so the next
        // policy check sees the new camera.
        viewport = mapLibreMap.readRunViewport()
        return@LaunchedEffect
      }

      if (!RunCameraPolicy.shouldRecenter(
          runner = runner,
          viewport = viewport,
          lastRecenterAtMs = lastRecenterAtMs,
          nowMs = nowMs,
          isOnScreen = true
        )
      ) {
        return@LaunchedEffect
      }

      lastRecenterAtMs = nowMs
      // The recentre keeps a zoom derived from the current latitude span rather than resetting to
      // the initial one.
      mapLibreMap.moveCamera(
        CameraUpdateFactory.newLatLngZoom(
          LatLng(runner.latitude, runner.longitude),
          MapLibreZoom.zoom(viewport?.latitudeSpan ?: MapPolling.openingSpanDegrees)
        )
      )
      viewport = mapLibreMap.readRunViewport()
    }

    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
  }
}

/**
 * Spans are absolute edge differences; for example, north 51.51 and south 51.50 give a
 * latitudeSpan of about 0.01.
 */
internal fun MapLibreMap.readRunViewport(): MapViewport {
  val bounds = projection.visibleRegion.latLngBounds
  return MapViewport(
    center = Coordinate(bounds.center.latitude, bounds.center.longitude),
    latitudeSpan = kotlin.math.abs(bounds.latitudeNorth - bounds.latitudeSouth),
    longitudeSpan = kotlin.math.abs(bounds.longitudeEast - bounds.longitudeWest)
  )
}

private fun installRunLayers(style: Style) {
  // An extension lambda: "f".colorProp() builds toColor(get("f")), reading a colour string from
  // that feature property.
  val colorProp: String.() -> Expression = { Expression.toColor(Expression.get(this)) }

  val blocksFill = FillLayer(L_BLOCKS_FILL, SRC_BLOCKS)
    .withProperties(
      PropertyFactory.fillColor("f".colorProp()),
      PropertyFactory.fillOpacity(Expression.get("fa"))
    )
  val blocksLine = LineLayer(L_BLOCKS_LINE, SRC_BLOCKS)
    .withProperties(
      PropertyFactory.lineColor("s".colorProp()),
      PropertyFactory.lineWidth(Expression.get("w")),
      PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
      PropertyFactory.lineCap(Property.LINE_CAP_ROUND)
    )
    .withFilter(Expression.eq(Expression.get("d"), Expression.literal(false)))
  val blocksDashed = LineLayer(L_BLOCKS_DASHED, SRC_BLOCKS)
    .withProperties(
      PropertyFactory.lineColor("s".colorProp()),
      PropertyFactory.lineWidth(Expression.get("w")),
      PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
      PropertyFactory.lineDasharray(
        AthleticDark.contestedDashPattern.map { it / CONTESTED_DASH_SCALE }.toTypedArray()
      )
    )
    .withFilter(Expression.eq(Expression.get("d"), Expression.literal(true)))

  val hatchBars = LineLayer(L_HATCH_BARS, SRC_TILE_HATCH)
    .withProperties(
      PropertyFactory.lineColor("s".colorProp()),
      PropertyFactory.lineWidth(Expression.get("w")),
      PropertyFactory.lineOpacity(Expression.get("o")),
      PropertyFactory.lineCap(Property.LINE_CAP_BUTT)
    )

  // The covered arc is drawn as a wide casing with a narrower line on top of it.
  val coveredArcCasing = LineLayer(L_COVERED_ARC_CASING, SRC_COVERED_ARC)
    .withProperties(
      PropertyFactory.lineColor(AthleticDark.coveredArcCasingColor.toHex()),
      PropertyFactory.lineWidth(AthleticDark.coveredArcCasedWidth),
      PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
      PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
    )
  val coveredArcFill = LineLayer(L_COVERED_ARC, SRC_COVERED_ARC)
    .withProperties(
      PropertyFactory.lineColor(AthleticDark.coveredArcColor.toHex()),
      PropertyFactory.lineWidth(AthleticDark.coveredArcStrokeWidth),
      PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
      PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
    )

  val ownTrace = LineLayer(L_OWN_TRACE, SRC_OWN_TRACE)
    .withProperties(
      PropertyFactory.lineColor("s".colorProp()),
      PropertyFactory.lineWidth(Expression.get("w")),
      PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
      PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
    )

  // The runner marker gets its own colour and a larger radius than the other markers.
  val markers = CircleLayer(L_MARKERS, SRC_MARKERS).withProperties(
    PropertyFactory.circleColor(
      Expression.toColor(
        Expression.match(
          Expression.get("k"),
          Expression.literal(MapColors.ownTrace.toHex()),
          Expression.stop("runner", Expression.literal(MapColors.mapRunnerDot.toHex()))
        )
      )
    ),
    PropertyFactory.circleRadius(
      Expression.match(
        Expression.get("k"),
        Expression.literal(4f),
        Expression.stop("runner", Expression.literal(6f))
      )
    ),
    PropertyFactory.circleStrokeColor(MapColors.mapBackdrop.toHex()),
    PropertyFactory.circleStrokeWidth(1.5f)
  )

  // The list order is the drawing order: each layer is added below the anchor after the previous
  // one, so later entries draw above earlier ones, with block fill under outlines and the arc fill
  // over its casing.
  val layers = listOf(
    blocksFill, blocksLine, blocksDashed, hatchBars,
    coveredArcCasing, coveredArcFill, ownTrace
  )
  // Place the run overlays under the style's street labels when that layer exists;
  // markers are always added on top.
  val labelAnchor = style.getLayer("street-label")
  layers.forEach { layer ->
    if (labelAnchor != null) style.addLayerBelow(layer, "street-label") else style.addLayer(layer)
  }
  style.addLayer(markers)
}

/**
 * Source ids; some share strings with layer ids, which MapLibre allows because sources and layers
 * have separate id spaces.
 */
private const val SRC_BLOCKS = "ixvilin-run-blocks"
private const val SRC_TILE_HATCH = "ixvilin-run-hatch"
private const val SRC_COVERED_ARC = "ixvilin-run-arc"
private const val SRC_OWN_TRACE = "ixvilin-run-trace"
private const val SRC_MARKERS = "ixvilin-run-markers"

/**
 * Layer ids, used when the layers are added in installRunLayers.
 */
private const val L_BLOCKS_FILL = "ixvilin-run-blocks-fill"
private const val L_BLOCKS_LINE = "ixvilin-run-blocks-line"
private const val L_BLOCKS_DASHED = "ixvilin-run-blocks-line-dashed"
private const val L_HATCH_BARS = "ixvilin-run-hatch-bars"
private const val L_COVERED_ARC_CASING = "ixvilin-run-arc-casing"
private const val L_COVERED_ARC = "ixvilin-run-arc"
private const val L_OWN_TRACE = "ixvilin-run-trace"
private const val L_MARKERS = "ixvilin-run-markers"

/**
 * Divisor applied to every entry of the contested dash pattern.
 */
private const val CONTESTED_DASH_SCALE = 2.5f

/**
 * Wraps features for GeoJsonSource.setGeoJson; an empty list gives an empty collection, which
 * clears the source.
 */
internal fun List<Feature>.asCollection(): FeatureCollection =
  FeatureCollection.fromFeatures(this)

/**
 * Writes the keys read by the block layers: f and fa for fill colour and opacity, s and w for
 * stroke colour and width, and d to choose the solid or dashed outline.
 */
private fun RunBlockFeature.asFeature(): Feature {
  val props = JsonObject().apply {
    addProperty("f", fill)
    addProperty("fa", fillAlpha)
    addProperty("s", stroke)
    addProperty("w", strokeWidth)
    addProperty("d", dashed)
  }
  // GeoJSON points take longitude first, so the coordinate order is swapped here.
  val ring = ring.map { Point.fromLngLat(it.longitude, it.latitude) }
  // Polygon rings must be closed, so the first point is appended when needed: A,B,C,D becomes
  // A,B,C,D,A. The ring must not be empty, because first() throws on an empty list.
  val closed = if (ring.first() != ring.last()) ring + ring.first() else ring
  // The blockId becomes the feature id.
  return Feature.fromGeometry(Polygon.fromLngLats(listOf(closed)), props, blockId)
}

/**
 * Supplies s, w and o, which the hatch and own-trace layers read; only the hatch layer uses the
 * opacity.
 */
private fun RunLineFeature.asFeature(): Feature {
  val props = JsonObject().apply {
    addProperty("s", color)
    addProperty("w", width)
    addProperty("o", opacity)
  }
  return line.asLineFeature(props)
}

/**
 * Converts coordinates to a LineString in longitude-latitude order and attaches the given
 * properties unchanged.
 */
internal fun List<Coordinate>.asLineFeature(properties: JsonObject): Feature {
  val points = map { Point.fromLngLat(it.longitude, it.latitude) }
  return Feature.fromGeometry(LineString.fromLngLats(points), properties)
}

/**
 * The "k" kind is what the marker layer matches on to pick colour and radius.
 */
internal fun Coordinate.asMarker(kind: String): Feature = Feature.fromGeometry(
  Point.fromLngLat(longitude, latitude),
  JsonObject().apply { addProperty("k", kind) }
)
