/*
 * Converts RunUploadRequest objects to and from JSON objects with snake_case keys, handing each
 * field's value to an adapter obtained from the Moshi instance at construction. fromJson walks the
 * object once and matches keys against a fixed options table. It rejects JSON null for the six
 * required fields and records in a bitmask which of the six nullable fields appeared. After the
 * object closes, it checks that every required field was present. It then calls either the
 * ordinary constructor or, when some nullable field was absent, a reflectively found defaults
 * constructor cached in constructorRef. toJson writes all twelve keys in one fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

@Suppress("UNCHECKED_CAST", "RedundantNullableReturnType", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
public class RunUploadRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RunUploadRequest>() {
  /**
   * selectName returns the index of a key in this list, and the when branches in fromJson match on
   * that index, so inserting or reordering a name shifts the meaning of every branch after it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("client_run_id", "started_at",
      "ended_at", "track", "closed_loop", "client_app_version", "client_device_fingerprint",
      "duration_gross_s", "duration_net_s", "recovered", "recovery_reason", "telemetry")

  /**
   * Shared by the two required string fields, client_run_id and client_app_version.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "clientRunId")

  /**
   * Shared by started_at and ended_at.
   */
  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java, emptySet(),
      "startedAt")

  private val listOfTrackPointAdapter: JsonAdapter<List<TrackPoint>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TrackPoint::class.java),
      emptySet(), "track")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "closedLoop")

  /**
   * Shared by client_device_fingerprint and recovery_reason, both of which may be JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "clientDeviceFingerprint")

  /**
   * The boxed Int type lets a null duration be read; both duration fields share this adapter.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "durationGrossS")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "recovered")

  private val nullableRunTelemetryAdapter: JsonAdapter<RunTelemetry?> =
      moshi.adapter(RunTelemetry::class.java, emptySet(), "telemetry")

  @Volatile
  private var constructorRef: Constructor<RunUploadRequest>? = null

  /**
   * 38 is the exact length of the result: 21 characters for the prefix, 16 for the class name and
   * 1 for the parenthesis.
   */
  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("RunUploadRequest").append(')') }

  public override fun fromJson(reader: JsonReader): RunUploadRequest = reader.run {
    // Every local starts as null, so after the loop a null required field means its key never
    // appeared, because a JSON null for a required key throws as soon as it is read.
    var clientRunId: String? = null
    var startedAt: Instant? = null
    var endedAt: Instant? = null
    var track: List<TrackPoint>? = null
    var closedLoop: Boolean? = null
    var clientAppVersion: String? = null
    var clientDeviceFingerprint: String? = null
    var durationGrossS: Int? = null
    var durationNetS: Int? = null
    var recovered: Boolean? = null
    var recoveryReason: String? = null
    var telemetry: RunTelemetry? = null
    // A cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1
    beginObject()
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          clientRunId = stringAdapter.fromJson(this)
          if (clientRunId == null) throw Util.unexpectedNull("clientRunId", "client_run_id", this)
        }
        1 -> {
          startedAt = instantAdapter.fromJson(this)
          if (startedAt == null) throw Util.unexpectedNull("startedAt", "started_at", this)
        }
        2 -> {
          endedAt = instantAdapter.fromJson(this)
          if (endedAt == null) throw Util.unexpectedNull("endedAt", "ended_at", this)
        }
        3 -> {
          track = listOfTrackPointAdapter.fromJson(this)
          if (track == null) throw Util.unexpectedNull("track", "track", this)
        }
        4 -> {
          closedLoop = booleanAdapter.fromJson(this)
          if (closedLoop == null) throw Util.unexpectedNull("closedLoop", "closed_loop", this)
        }
        5 -> {
          clientAppVersion = stringAdapter.fromJson(this)
          if (clientAppVersion == null) throw Util.unexpectedNull("clientAppVersion",
              "client_app_version", this)
        }
        6 -> {
          clientDeviceFingerprint = nullableStringAdapter.fromJson(this)
          // Bit 6 (0x40) belongs to the seventh constructor parameter, and the following branches
          // clear bits 7 to 11 in the same order; the bit is cleared even when the value is JSON
          // null, so an explicit null overrides the default.
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          durationGrossS = nullableIntAdapter.fromJson(this)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          durationNetS = nullableIntAdapter.fromJson(this)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          recovered = nullableBooleanAdapter.fromJson(this)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          recoveryReason = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          telemetry = nullableRunTelemetryAdapter.fromJson(this)
          mask0 = mask0 and 0x800.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          // skipValue consumes the whole value, including any nested object or array, so the loop
          // resumes at the next key.
          skipValue()
        }
      }
    }
    endObject()
    // 0xfffff03f is -1 with exactly bits 6 to 11 cleared, meaning all six nullable keys were
    // present, so no default is needed and the plain constructor runs. For example, a body missing
    // only telemetry leaves 0x800 set, giving 0xfffff83f, and falls through to the defaults
    // constructor.
    if (mask0 == 0xfffff03f.toInt()) {
      // A missing required key is detected only here, because its absence can be known only once
      // the whole object has been read.
      if (clientRunId == null) throw Util.missingProperty("clientRunId", "client_run_id", this)
      if (startedAt == null) throw Util.missingProperty("startedAt", "started_at", this)
      if (endedAt == null) throw Util.missingProperty("endedAt", "ended_at", this)
      if (track == null) throw Util.missingProperty("track", "track", this)
      if (closedLoop == null) throw Util.missingProperty("closedLoop", "closed_loop", this)
      if (clientAppVersion == null) throw Util.missingProperty("clientAppVersion",
          "client_app_version", this)
      @Suppress("UNCHECKED_CAST")
      return@run RunUploadRequest(
        clientRunId = clientRunId,
        startedAt = startedAt,
        endedAt = endedAt,
        track = track,
        closedLoop = closedLoop,
        clientAppVersion = clientAppVersion,
        clientDeviceFingerprint = clientDeviceFingerprint,
        durationGrossS = durationGrossS,
        durationNetS = durationNetS,
        recovered = recovered,
        recoveryReason = recoveryReason,
        telemetry = telemetry
      )
    }
    // The constructor that takes the twelve parameters plus an int mask and a marker is the one
    // Kotlin emits for default arguments; it substitutes the default for each parameter whose mask
    // bit is still set. Two threads may both run this lookup, and each then stores an equivalent
    // constructor.
    val localConstructor: Constructor<RunUploadRequest> = this@RunUploadRequestJsonAdapter.constructorRef ?:
        RunUploadRequest::class.java.getDeclaredConstructor(String::class.java, Instant::class.java,
        Instant::class.java, List::class.java, Boolean::class.javaPrimitiveType, String::class.java,
        String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
        Boolean::class.javaObjectType, String::class.java, RunTelemetry::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this@RunUploadRequestJsonAdapter.constructorRef = it }
    // These are the same required-field checks as in the branch above, repeated because this path
    // does not pass through them.
    val tmp_clientRunId = clientRunId ?: throw Util.missingProperty("clientRunId", "client_run_id",
        this@run)

    val tmp_startedAt = startedAt ?: throw Util.missingProperty("startedAt", "started_at",
        this@run)

    val tmp_endedAt = endedAt ?: throw Util.missingProperty("endedAt", "ended_at", this@run)
    val tmp_track = track ?: throw Util.missingProperty("track", "track", this@run)
    val tmp_closedLoop = closedLoop ?: throw Util.missingProperty("closedLoop", "closed_loop",
        this@run)
    val tmp_clientAppVersion = clientAppVersion ?: throw Util.missingProperty("clientAppVersion",
        "client_app_version", this@run)
    // mask0 tells the constructor which nullable parameters to default, and the trailing null
    // fills the marker parameter.
    return localConstructor.newInstance(
      tmp_clientRunId,
      tmp_startedAt,
      tmp_endedAt,
      tmp_track,
      tmp_closedLoop,
      tmp_clientAppVersion,
      clientDeviceFingerprint,
      durationGrossS,
      durationNetS,
      recovered,
      recoveryReason,
      telemetry,
      mask0,
      null
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: RunUploadRequest?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is passed to the writer, the nullable ones included, in the same order as options.
    writer.beginObject()
    writer.name("client_run_id")
    stringAdapter.toJson(writer, value.clientRunId)
    writer.name("started_at")
    instantAdapter.toJson(writer, value.startedAt)
    writer.name("ended_at")
    instantAdapter.toJson(writer, value.endedAt)
    writer.name("track")
    listOfTrackPointAdapter.toJson(writer, value.track)
    writer.name("closed_loop")
    booleanAdapter.toJson(writer, value.closedLoop)
    writer.name("client_app_version")
    stringAdapter.toJson(writer, value.clientAppVersion)
    writer.name("client_device_fingerprint")
    nullableStringAdapter.toJson(writer, value.clientDeviceFingerprint)
    writer.name("duration_gross_s")
    nullableIntAdapter.toJson(writer, value.durationGrossS)
    writer.name("duration_net_s")
    nullableIntAdapter.toJson(writer, value.durationNetS)
    writer.name("recovered")
    nullableBooleanAdapter.toJson(writer, value.recovered)
    writer.name("recovery_reason")
    nullableStringAdapter.toJson(writer, value.recoveryReason)
    writer.name("telemetry")
    nullableRunTelemetryAdapter.toJson(writer, value.telemetry)
    writer.endObject()
  }
}
