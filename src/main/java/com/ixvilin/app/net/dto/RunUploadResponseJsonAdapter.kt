/*
 * Converts RunUploadResponse to and from JSON with the keys run_id, status and revision. fromJson
 * rejects a null or absent run_id or status. revision may be null or missing, and a bitmask
 * records whether it appeared, which chooses between the plain constructor and the cached defaults
 * constructor.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
public class RunUploadResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RunUploadResponse>() {
  /**
   * selectName returns the index of a key in this list, which the when branches in fromJson match
   * on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("run_id", "status", "revision")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "runId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "revision")

  @Volatile
  private var constructorRef: Constructor<RunUploadResponse>? = null

  /**
   * 39 is 21 characters for the prefix, 17 for the class name and 1 for the closing parenthesis.
   */
  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("RunUploadResponse").append(')') }

  public override fun fromJson(reader: JsonReader): RunUploadResponse = reader.run {
    var runId: String? = null
    var status: String? = null
    var revision: Int? = null
    // A cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1
    beginObject()
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          runId = stringAdapter.fromJson(this)
          if (runId == null) throw Util.unexpectedNull("runId", "run_id", this)
        }
        1 -> {
          status = stringAdapter.fromJson(this)
          if (status == null) throw Util.unexpectedNull("status", "status", this)
        }
        2 -> {
          revision = nullableIntAdapter.fromJson(this)
          // Bit 2 stands for revision, the third parameter; it is cleared even for a JSON null, so
          // that null overrides the default.
          mask0 = mask0 and 0x04.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          skipValue()
        }
      }
    }
    endObject()
    // 0xfffffffb is -1 with only bit 2 cleared, meaning revision was present, so the direct
    // constructor is enough. An object holding only run_id and status leaves mask0 at -1 and takes
    // the reflective path.
    if (mask0 == 0xfffffffb.toInt()) {
      if (runId == null) throw Util.missingProperty("runId", "run_id", this)
      if (status == null) throw Util.missingProperty("status", "status", this)
      return@run RunUploadResponse(
        runId = runId,
        status = status,
        revision = revision
      )
    }
    // Kotlin's defaults constructor takes the three parameters, the mask and a marker; with bit 2
    // set, it substitutes the default for revision.
    val localConstructor: Constructor<RunUploadResponse> = this@RunUploadResponseJsonAdapter.constructorRef ?:
        RunUploadResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this@RunUploadResponseJsonAdapter.constructorRef = it }
    val tmp_runId = runId ?: throw Util.missingProperty("runId", "run_id", this@run)
    val tmp_status = status ?: throw Util.missingProperty("status", "status", this@run)
    // On this path mask0 is always -1, because bit 2 is the only bit ever cleared and it is still
    // set here.
    return localConstructor.newInstance(
      tmp_runId,
      tmp_status,
      revision,
      mask0,
      null
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: RunUploadResponse?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("run_id")
    stringAdapter.toJson(writer, value.runId)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    // revision is handed to the writer even when it is null.
    writer.name("revision")
    nullableIntAdapter.toJson(writer, value.revision)
    writer.endObject()
  }
}
