/*
 * Turns lists, heat maps and telemetry logs into JSON strings for storage columns and back,
 * sharing one Moshi instance. Empty lists and maps encode to null, and null, empty or malformed
 * JSON decodes to an empty value.
 */
package com.ixvilin.app.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** JSON encoding for the JSON-string columns. */
object RunJson {
    /**
     * Public because the inline list functions reference it from their call sites, and
     * KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection.
     */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Uses the boxed Double class, since map values must be objects.
     */
    private val heatAdapter: JsonAdapter<Map<String, Double>> =
        moshi.adapter<Map<String, Double>>(Types.newParameterizedType(Map::class.java, String::class.java, Double::class.javaObjectType))
    private val telemetryAdapter: JsonAdapter<TelemetryLog> = moshi.adapter(TelemetryLog::class.java)

    inline fun <reified T> encodeList(items: List<T>): String? {
        if (items.isEmpty()) return null
        return moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, T::class.java))
            .toJson(items)
    }

    inline fun <reified T> decodeList(json: String?): List<T> {
        if (json.isNullOrEmpty()) return emptyList()
        val adapter = moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, T::class.java))
        // A parse failure or a JSON null both fall back to an empty list.
        return runCatching {
            adapter.fromJson(json)
        }.getOrNull() ?: emptyList()
    }

    fun encodeHeat(heat: Map<String, Double>): String? {
        if (heat.isEmpty()) return null
        return heatAdapter.toJson(heat)
    }

    fun decodeHeat(json: String?): Map<String, Double> {
        if (json.isNullOrEmpty()) return emptyMap()
        return runCatching { heatAdapter.fromJson(json) }.getOrNull() ?: emptyMap()
    }

    fun encodeTelemetry(log: TelemetryLog): String = telemetryAdapter.toJson(log)

    fun decodeTelemetry(json: String?): TelemetryLog =
        if (json.isNullOrEmpty()) TelemetryLog()
        else runCatching { telemetryAdapter.fromJson(json) }.getOrNull() ?: TelemetryLog()
}
