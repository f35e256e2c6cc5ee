/*
 * Builds a dark MapLibre style (version 8) as nested Kotlin maps and lists, turns it into JSON
 * text with a small hand-written serializer, and caches it as a file. Colours, font stacks and
 * shared expressions such as the road filter, colour and width are defined once and reused by
 * several layers in styleDocument. styleJSON serializes styleDocument through json, and
 * writeStyleToDisk writes that string into a cache directory only when no non-empty copy is
 * already there. The language argument changes only the text field of the two place-label layers.
 * layerIds repeats the layer ids in the order styleDocument draws them.
 */
package com.ixvilin.app.map

import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.designsystem.toHex
import java.io.File
import java.util.Locale
import kotlin.math.floor

/**
 * Dark MapLibre style document over OpenMapTiles vector tiles served from a
 * PMTiles archive, serialized to JSON without a JSON library.
 */
object IxvilinBasemapStyle {
    /**
     * Written into the style's top-level "name" field.
     */
    const val styleName = "Acme Athletic Dark"
    /**
     * Name of the cached style file that writeStyleToDisk creates inside the given cache
     * directory.
     */
    const val fileName = "acme-basemap-dark.json"
    /**
     * Used as the "url" of the single vector source "openmaptiles", which every layer except the
     * background reads from.
     */
    const val tileJSONURL = "pmtiles://https://tiles.acme.example/acme-basemap-v1.pmtiles"
    /**
     * The renderer fills {fontstack} from a layer's text-font list and {range} with a glyph range,
     * so every font named in fontLabel and fontLabelStrong has to be served under this pattern.
     */
    const val glyphsURL = "https://tiles.acme.example/fonts/v1/{fontstack}/{range}.pbf"
    /**
     * Attached to the vector source, so it travels with the source rather than with any single
     * layer.
     */
    const val attribution = "© OpenStreetMap contributors · © OpenMapTiles"
    /**
     * The only colour taken from the design system rather than written here; it is computed once
     * when the object is first used and feeds the background layer's colour.
     */
    private val groundHex = MapColors.mapBaseGround.toHex()

    /**
     * Shared by the landcover-green and park fills, so grass, wood and parks render as one colour.
     */
    private const val greenHex = "#415C50"
    /**
     * Fill colour for water areas, paired with the slightly different waterwayHex for river and
     * stream lines.
     */
    private const val waterHex = "#232B47"
    private const val waterwayHex = "#2C3757"
    private const val railHex = "#6B7290"
    private const val transitHex = "#5A6183"
    /**
     * Drawn under road-fill with wider lines, so only the extra width shows as a dark outline on
     * each side of a road.
     */
    private const val roadCasingDarkHex = "#333852"
    /**
     * roadColour uses this for motorway, trunk and primary, roadMidHex for secondary and tertiary,
     * and roadMinorHex for every other class.
     */
    private const val roadMajorHex = "#959EBB"
    private const val roadMidHex = "#828CAB"
    private const val roadMinorHex = "#6E7899"
    private const val pathHex = "#5E678A"
    private const val labelHex = "#D5DAE6"
    /**
     * Used as the halo colour by every label layer, keeping text readable over roads and fills.
     */
    private const val labelHaloHex = "#262B3E"
    /**
     * Also used as the text colour of motorway and trunk ref labels, not just place names.
     */
    private const val placeLabelHex = "#EDF0F6"
    /**
     * Colour for waterway name labels.
     */
    private const val waterLabelHex = "#A4B9E0"

    // Font stacks: Fira first, Noto as fallback.
    private val fontLabel = listOf("Fira Sans Medium", "Noto Sans Regular")

    /**
     * Bold stack used by the ref, suburb and city labels; street and water labels use fontLabel.
     */
    private val fontLabelStrong = listOf("Fira Sans Bold", "Noto Sans Bold")

    /** Id of the first label layer; every geometry layer sits below it. */
    const val lowestLabelLayerID = "street-label"

    /** Layer ids in draw order. */
    val layerIds: List<String> = listOf(
        "ground",
        "landcover-green",
        "park",
        "water",
        "waterway",
        "rail",
        "transit",
        "road-casing",
        "road-fill",
        "path",
        lowestLabelLayerID,
        "road-ref-label",
        "water-label",
        "place-label-suburb",
        "place-label-city",
    )

    const val coverageMaxLatitudeSpan = 0.32

    /**
     * Place-name expression: `name_<lang>` for German and English, falling back
     * to `name`; plain `name` for every other language.
     */
    fun placeNameExpression(language: String = Locale.getDefault().language): List<Any> =
        if (language in listOf("de", "en")) {
            // Example: "de" yields coalesce(get name_de, get name), so a feature without name_de
            // still shows its plain name.
            listOf("coalesce", listOf("get", "name_$language"), listOf("get", "name"))
        } else {
            // Any other code, including an empty string, falls to plain name with no per-language
            // lookup.
            listOf("get", "name")
        }

    /**
     * In a match expression each label list is followed by its output and the last element is the
     * fallback. Example: class "service" matches no list and gets roadMinorHex.
     */
    private val roadColour: List<Any> = listOf(
        "match",
        listOf("get", "class"),
        listOf("motorway", "trunk", "primary"),
        roadMajorHex,
        listOf("secondary", "tertiary"),
        roadMidHex,
        roadMinorHex,
    )

    // Drawn road classes only, tunnels excluded.
    private val roadFilter: List<Any> = listOf(
        "all",
        listOf(
            "match",
            listOf("get", "class"),
            listOf("motorway", "trunk", "primary", "secondary", "tertiary", "minor", "service", "busway"),
            true,
            false,
        ),
        listOf("!=", listOf("get", "brunnel"), "tunnel"),
    )

    /**
     * Returns a zoom-interpolated line-width expression; casing and fill call it with the same
     * stops, so the casing always exceeds the fill by the same 1.6 ratio and shows as an outline.
     */
    private fun roadWidth(casing: Boolean): List<Any> {
        // Casing lines are 1.6 times the fill width at every zoom and class.
        val factor = if (casing) 1.6 else 1.0

        // Per-class widths, scaled by the casing factor and the zoom stop's scale.
        fun byClass(scale: Double): List<Any> {
            // Combined multiplier for this zoom stop. Example: casing at zoom 16 gives 1.6 × 1.0 =
            // 1.6, so a motorway casing is 7.0 × 1.6 = 11.2 against a fill of 7.0, leaving 2.1 on
            // each side.
            val width = factor * scale
            // Match output per class, with width × 2.0 as the fallback for any class not listed;
            // roadFilter only lets through the listed classes plus minor, service and busway,
            // which are all listed.
            return listOf(
                "match",
                listOf("get", "class"),
                "motorway",
                7.0 * width,
                "trunk",
                6.0 * width,
                "primary",
                5.2 * width,
                "secondary",
                4.2 * width,
                "tertiary",
                3.2 * width,
                "minor",
                2.4 * width,
                "busway",
                2.2 * width,
                "service",
                1.6 * width,
                width * 2.0,
            )
        }

        // Exponential base 1.4 makes widths grow faster between the higher zoom stops. At zoom 11
        // a motorway fill is 7.0 × 0.35 = 2.45, and it reaches 7.0 × 3.2 = 22.4 at zoom 20; below
        // 11 the layers are hidden by minzoom.
        return listOf(
            "interpolate",
            listOf("exponential", 1.4),
            listOf("zoom"),
            11,
            byClass(0.35),
            14,
            byClass(0.75),
            16,
            byClass(1.0),
            18,
            byClass(1.9),
            20,
            byClass(3.2),
        )
    }

    /**
     * Stops are spread inline as zoom, value pairs in ascending zoom order, as the interpolate
     * expression expects. Example: zoomRamp(9, 0.8, 14, 2.2) gives width 0.8 at zoom 9, rising
     * linearly to 2.2 at zoom 14 and staying there beyond it.
     */
    private fun zoomRamp(vararg stops: Number): List<Any> =
        listOf("interpolate", listOf("linear"), listOf("zoom"), *stops)

    /**
     * Layers are drawn in list order, so later ones paint on top: road-casing comes before
     * road-fill, and the five symbol layers come last. Both road layers share roadFilter, which
     * leaves out tunnels. City labels show from zoom 6 up to 14 and suburb labels from 12 up to
     * 19; maxzoom is exclusive. Only the two place-label layers use language, through
     * placeNameExpression. The result is a fresh map tree on each call.
     */
    fun styleDocument(language: String = Locale.getDefault().language): Map<String, Any?> = mapOf(
        "version" to 8,
        "name" to styleName,
        "glyphs" to glyphsURL,
        "sources" to mapOf(
            "openmaptiles" to mapOf(
                "type" to "vector",
                "url" to tileJSONURL,
                "attribution" to attribution,
            ),
        ),
        "layers" to listOf(
            mapOf(
                "id" to "ground",
                "type" to "background",
                "paint" to mapOf("background-color" to groundHex),
            ),
            mapOf(
                "id" to "landcover-green",
                "type" to "fill",
                "source" to "openmaptiles",
                "source-layer" to "landcover",
                "minzoom" to 9,
                "filter" to listOf(
                    "match",
                    listOf("get", "class"),
                    listOf("grass", "wood"),
                    true,
                    false,
                ),
                "paint" to mapOf("fill-color" to greenHex, "fill-opacity" to 1.0),
            ),
            mapOf(
                "id" to "park",
                "type" to "fill",
                "source" to "openmaptiles",
                "source-layer" to "park",
                "minzoom" to 9,
                "paint" to mapOf("fill-color" to greenHex, "fill-opacity" to 1.0),
            ),
            mapOf(
                "id" to "water",
                "type" to "fill",
                "source" to "openmaptiles",
                "source-layer" to "water",
                "paint" to mapOf("fill-color" to waterHex),
            ),
            mapOf(
                "id" to "waterway",
                "type" to "line",
                "source" to "openmaptiles",
                "source-layer" to "waterway",
                "minzoom" to 9,
                "layout" to mapOf("line-cap" to "round"),
                "paint" to mapOf(
                    "line-color" to waterwayHex,
                    "line-width" to zoomRamp(9, 0.8, 14, 2.2, 18, 6.0),
                ),
            ),
            mapOf(
                "id" to "rail",
                "type" to "line",
                "source" to "openmaptiles",
                "source-layer" to "transportation",
                "minzoom" to 12,
                "filter" to listOf("==", listOf("get", "class"), "rail"),
                "paint" to mapOf(
                    "line-color" to railHex,
                    "line-width" to zoomRamp(12, 0.6, 16, 1.4, 19, 2.6),
                    "line-dasharray" to listOf(3.0, 2.0),
                ),
            ),
            mapOf(
                "id" to "transit",
                "type" to "line",
                "source" to "openmaptiles",
                "source-layer" to "transportation",
                "minzoom" to 13,
                "filter" to listOf("==", listOf("get", "class"), "transit"),
                "paint" to mapOf(
                    "line-color" to transitHex,
                    "line-width" to zoomRamp(13, 0.5, 18, 1.6),
                    "line-dasharray" to listOf(2.0, 2.5),
                    "line-opacity" to 0.8,
                ),
            ),
            mapOf(
                "id" to "road-casing",
                "type" to "line",
                "source" to "openmaptiles",
                "source-layer" to "transportation",
                "minzoom" to 11,
                "filter" to roadFilter,
                "layout" to mapOf("line-cap" to "round", "line-join" to "round"),
                "paint" to mapOf("line-color" to roadCasingDarkHex, "line-width" to roadWidth(true)),
            ),
            mapOf(
                "id" to "road-fill",
                "type" to "line",
                "source" to "openmaptiles",
                "source-layer" to "transportation",
                "minzoom" to 11,
                "filter" to roadFilter,
                "layout" to mapOf("line-cap" to "round", "line-join" to "round"),
                "paint" to mapOf("line-color" to roadColour, "line-width" to roadWidth(false)),
            ),
            mapOf(
                "id" to "path",
                "type" to "line",
                "source" to "openmaptiles",
                "source-layer" to "transportation",
                "minzoom" to 15,
                "filter" to listOf("match", listOf("get", "class"), listOf("path"), true, false),
                "layout" to mapOf("line-cap" to "round", "line-join" to "round"),
                "paint" to mapOf(
                    "line-color" to pathHex,
                    "line-width" to zoomRamp(15, 0.6, 18, 1.6, 20, 2.6),
                    "line-dasharray" to listOf(2.5, 1.5),
                    "line-opacity" to 0.85,
                ),
            ),
            mapOf(
                "id" to lowestLabelLayerID,
                "type" to "symbol",
                "source" to "openmaptiles",
                "source-layer" to "transportation_name",
                "minzoom" to 14,
                "filter" to listOf(
                    "all",
                    listOf("has", "name"),
                    listOf(
                        "match",
                        listOf("get", "class"),
                        listOf("motorway", "trunk", "primary", "secondary", "tertiary", "minor", "service", "path", "busway"),
                        true,
                        false,
                    ),
                ),
                "layout" to mapOf(
                    "symbol-placement" to "line",
                    "text-field" to listOf("get", "name"),
                    "text-font" to fontLabel,
                    "text-size" to zoomRamp(14, 9.5, 16, 11.0, 17, 12.5, 19, 14.0),
                    "text-letter-spacing" to 0.02,
                    "text-max-angle" to 38,
                    "text-padding" to 2,
                    "text-rotation-alignment" to "map",
                    "text-pitch-alignment" to "viewport",
                    "symbol-spacing" to 260,
                    "text-anchor" to "center",
                ),
                "paint" to mapOf(
                    "text-color" to labelHex,
                    "text-halo-color" to labelHaloHex,
                    "text-halo-width" to 1.5,
                    "text-halo-blur" to 0.3,
                ),
            ),
            mapOf(
                "id" to "road-ref-label",
                "type" to "symbol",
                "source" to "openmaptiles",
                "source-layer" to "transportation_name",
                "minzoom" to 12,
                "filter" to listOf(
                    "all",
                    listOf("has", "ref"),
                    listOf("match", listOf("get", "class"), listOf("motorway", "trunk"), true, false),
                ),
                "layout" to mapOf(
                    "symbol-placement" to "line",
                    "text-field" to listOf("get", "ref"),
                    "text-font" to fontLabelStrong,
                    "text-size" to zoomRamp(12, 9.0, 16, 11.0),
                    "symbol-spacing" to 340,
                    "text-padding" to 3,
                    "text-rotation-alignment" to "viewport",
                ),
                "paint" to mapOf(
                    "text-color" to placeLabelHex,
                    "text-halo-color" to labelHaloHex,
                    "text-halo-width" to 1.6,
                ),
            ),
            mapOf(
                "id" to "water-label",
                "type" to "symbol",
                "source" to "openmaptiles",
                "source-layer" to "waterway",
                "minzoom" to 12,
                "filter" to listOf("has", "name"),
                "layout" to mapOf(
                    "symbol-placement" to "line",
                    "text-field" to listOf("get", "name"),
                    "text-font" to fontLabel,
                    "text-size" to zoomRamp(12, 10.0, 16, 12.0),
                    "text-letter-spacing" to 0.12,
                    "symbol-spacing" to 420,
                    "text-max-angle" to 30,
                ),
                "paint" to mapOf(
                    "text-color" to waterLabelHex,
                    "text-halo-color" to labelHaloHex,
                    "text-halo-width" to 1.5,
                ),
            ),
            mapOf(
                "id" to "place-label-suburb",
                "type" to "symbol",
                "source" to "openmaptiles",
                "source-layer" to "place",
                "minzoom" to 12,
                "maxzoom" to 19,
                "filter" to listOf(
                    "match",
                    listOf("get", "class"),
                    listOf("suburb", "quarter", "neighbourhood"),
                    true,
                    false,
                ),
                "layout" to mapOf(
                    "text-field" to placeNameExpression(language),
                    "text-font" to fontLabelStrong,
                    "text-size" to zoomRamp(12, 10.0, 15, 12.0, 17, 13.0),
                    "text-letter-spacing" to 0.14,
                    "text-transform" to "uppercase",
                    "text-max-width" to 8,
                    "text-padding" to 6,
                ),
                "paint" to mapOf(
                    "text-color" to placeLabelHex,
                    "text-halo-color" to labelHaloHex,
                    "text-halo-width" to 1.6,
                    "text-opacity" to 0.85,
                ),
            ),
            mapOf(
                "id" to "place-label-city",
                "type" to "symbol",
                "source" to "openmaptiles",
                "source-layer" to "place",
                "minzoom" to 6,
                "maxzoom" to 14,
                "filter" to listOf(
                    "match",
                    listOf("get", "class"),
                    listOf("city", "town", "village"),
                    true,
                    false,
                ),
                "layout" to mapOf(
                    "text-field" to placeNameExpression(language),
                    "text-font" to fontLabelStrong,
                    "text-size" to zoomRamp(6, 11.0, 10, 14.0, 13, 17.0),
                    "text-max-width" to 8,
                    "text-padding" to 8,
                ),
                "paint" to mapOf(
                    "text-color" to placeLabelHex,
                    "text-halo-color" to labelHaloHex,
                    "text-halo-width" to 1.8,
                ),
            ),
        ),
    )

    /**
     * Builds the document and serializes it in one step, so the JSON always reflects the current
     * styleDocument for the given language.
     */
    fun styleJSON(language: String = Locale.getDefault().language): String =
        json(styleDocument(language))

    /**
     * Returns the style file in cacheDir, creating it on first use with the default locale's
     * language.
     */
    fun writeStyleToDisk(cacheDir: File): File {
        // The path is fixed by fileName, so repeated calls with the same directory return the same
        // file.
        val style = File(cacheDir, fileName)
        // A missing or zero-length file is (re)written; an existing non-empty file is returned as
        // is, so a different locale or changed layers do not reach it until the file is removed.
        if (!style.exists() || style.length() == 0L) style.writeText(styleJSON())
        // The file is returned whether or not it was written on this call.
        return style
    }

    /**
     * Serializes the map and list tree recursively. Strings escape only backslashes and quotes.
     * Whole finite doubles print without a fraction (2.0 becomes "2"), while others keep their
     * decimal form (2.45 stays "2.45"). Map keys are turned into strings, and any other object is
     * written as its quoted toString.
     */
    private fun json(value: Any?): String = when (value) {
        // Null becomes the JSON literal rather than a quoted string.
        null -> "null"
        is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        is Boolean, is Int, is Long -> value.toString()
        is Double -> if (value == floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()
        is Number -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (k, v) ->
            "${json(k.toString())}:${json(v)}"
        }
        is List<*> -> value.joinToString(",", "[", "]") { json(it) }
        else -> json(value.toString())
    }
}
