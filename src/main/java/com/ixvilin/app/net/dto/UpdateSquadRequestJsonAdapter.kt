/*
 * Converts UpdateSquadRequest to and from a JSON object keyed name, tagline and doctrine, reading
 * every value through one nullable String adapter. fromJson notes in a bit mask which keys
 * appeared, then builds the object through the plain constructor or through a reflected defaults
 * constructor, which it caches in constructorRef after first use.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateSquadRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UpdateSquadRequest>() {
    /**
     * selectName returns positions in this list, matching branches 0, 1 and 2 in fromJson; any
     * other key gives -1 and is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "tagline", "doctrine")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "name")

    @Volatile
    private var constructorRef: Constructor<UpdateSquadRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"UpdateSquadRequest"})"

    override fun fromJson(reader: JsonReader): UpdateSquadRequest {
        var localConstructorRef: Constructor<UpdateSquadRequest>? = constructorRef
        var name: String? = null
        var tagline: String? = null
        var doctrine: String? = null
        // All bits start set; reading a key clears its bit (1 name, 2 tagline, 4 doctrine), even
        // when the value is a JSON null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
          when (reader.selectName(options)) {
            -1 -> {
              reader.skipName()
              reader.skipValue()
            }
            0 -> {
              name = nullableStringAdapter.fromJson(reader)
              mask0 = mask0 and 1.inv()
            }
            1 -> {
              tagline = nullableStringAdapter.fromJson(reader)
              mask0 = mask0 and 2.inv()
            }
            2 -> {
              doctrine = nullableStringAdapter.fromJson(reader)
              mask0 = mask0 and 4.inv()
            }
            else -> Unit
          }
        }
        reader.endObject()
        // Equal only if all three keys appeared; with just name present the mask is -2, so tagline
        // and doctrine go to the defaults constructor.
        if (mask0 == 7.inv()) {
          return UpdateSquadRequest(
            name = name,
            tagline = tagline,
            doctrine = doctrine
          )
        }
        else {
          return (localConstructorRef ?: UpdateSquadRequest::class.java.getDeclaredConstructor(String::class.java,
                  String::class.java, String::class.java, Int::class.javaPrimitiveType,
                  Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }).newInstance(
              name,
              tagline,
              doctrine,
              mask0,
              null
          )
        }
    }

    /**
     * All three keys are always written; whether null values appear follows the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: UpdateSquadRequest?) {
        if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("tagline")
        nullableStringAdapter.toJson(writer, value_.tagline)
        writer.name("doctrine")
        nullableStringAdapter.toJson(writer, value_.doctrine)
        writer.endObject()
    }
}
