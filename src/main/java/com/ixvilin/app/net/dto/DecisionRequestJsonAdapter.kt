/*
 * Converts DecisionRequest to and from a JSON object with one required string field, "decision".
 * Reading matches key names against a prepared options table, skips unknown keys along with their
 * values, and fails if "decision" is null or absent. Writing emits only that one field.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DecisionRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DecisionRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("decision")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "decision")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("DecisionRequest").append(')') }

  /**
   * A null "decision" value raises unexpectedNull as soon as it is read. A missing key raises
   * missingProperty only after the whole object has been consumed, so {"other":1} fails at the end
   * of parsing.
   */
  override fun fromJson(reader: JsonReader): DecisionRequest {
    var decision: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> decision = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("decision",
            "decision", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DecisionRequest(
        decision = decision ?: throw Util.missingProperty("decision", "decision", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DecisionRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("decision")
    stringAdapter.toJson(writer, value_.decision)
    writer.endObject()
  }
}
