/*
 * Converts RunslotState objects to and from JSON objects with snake_case keys using Moshi. Reading
 * walks the object key by key, matches each name against a fixed options table, hands each value
 * to a per-type adapter, and records in a bitmask which optional keys appeared. That mask then
 * chooses between the plain constructor and the Kotlin defaults constructor, which is looked up by
 * reflection once and cached. Writing emits all sixteen keys in the same order as the table. The
 * two required strings reject both null and absence, and unknown keys are skipped.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.time.Instant

/**
 * Needs a Moshi instance that can supply an Instant adapter, which Moshi does not provide by
 * default; otherwise building this adapter fails in the field initializers.
 */
class RunslotStateJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RunslotState>() {
  /**
   * selectName returns a name's position here, so this order must match the when branches in
   * fromJson and the bit each branch clears; inserting a key in the middle shifts every later
   * index and bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "runslot_id", "state", "bastion_squad_id", "bastion_color_hex",
      "bastion_tag", "bastion_ground_30d", "challenger_squad_id",
      "challenger_color_hex", "challenger_tag", "challenger_ground_30d",
      "contest_ends_at", "owner_heat", "challenger_heat", "owner_since",
      "contested_state", "updated_at")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "runslotId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "bastionSquadId")

  /**
   * The adapter is requested for the boxed Double class so that a JSON null comes back as null
   * instead of failing.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "bastionGround30d")

  private val nullableInstantAdapter: JsonAdapter<Instant?> = moshi.adapter(Instant::class.java,
      emptySet(), "contestEndsAt")

  /**
   * Holds the defaults constructor after its first reflective lookup; volatile so other threads
   * see the stored value, while a race on first use only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<RunslotState>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("RunslotState").append(')') }

  override fun fromJson(reader: JsonReader): RunslotState {
    var runslotId: String? = null
    var state: String? = null
    var bastionSquadId: String? = null
    var bastionColorHex: String? = null
    var bastionTag: String? = null
    var bastionGround30d: Double? = null
    var challengerSquadId: String? = null
    var challengerColorHex: String? = null
    var challengerTag: String? = null
    var challengerGround30d: Double? = null
    var contestEndsAt: Instant? = null
    var ownerHeat: Double? = null
    var challengerHeat: Double? = null
    var ownerSince: Instant? = null
    var contestedState: String? = null
    var updatedAt: Instant? = null
    // Starts with every bit set; each optional key found clears the bit at its constructor
    // parameter index (bastion_squad_id is parameter 2, so 0xfffffffb clears bit 2), and a bit
    // still set tells the defaults constructor to use that parameter's default.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
             // A JSON null throws here at once; a key that never appears is caught only after the
             // loop, by missingProperty.
             runslotId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("runslotId",
                "runslot_id", reader)
        }
        1 -> {
             state = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state",
                reader)
        }
        2 -> {
             // An explicit null still clears the bit, so a null that is present is passed through
             // as null instead of being replaced by the property's default.
             bastionSquadId = nullableStringAdapter.fromJson(reader)
             mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
             bastionColorHex = nullableStringAdapter.fromJson(reader)
             mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
             bastionTag = nullableStringAdapter.fromJson(reader)
             mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
             bastionGround30d = nullableDoubleAdapter.fromJson(reader)
             mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
             challengerSquadId = nullableStringAdapter.fromJson(reader)
             mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
             challengerColorHex = nullableStringAdapter.fromJson(reader)
             mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
             challengerTag = nullableStringAdapter.fromJson(reader)
             mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
             challengerGround30d = nullableDoubleAdapter.fromJson(reader)
             mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
             contestEndsAt = nullableInstantAdapter.fromJson(reader)
             mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
             ownerHeat = nullableDoubleAdapter.fromJson(reader)
             mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
             challengerHeat = nullableDoubleAdapter.fromJson(reader)
             mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
             ownerSince = nullableInstantAdapter.fromJson(reader)
             mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
             contestedState = nullableStringAdapter.fromJson(reader)
             mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
             updatedAt = nullableInstantAdapter.fromJson(reader)
             mask0 = mask0 and 0xffff7fff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equal only when all fourteen optional keys appeared: bits 0 and 1 and bits 16 to 31 stay
    // set, and bits 2 to 15 are clear. If owner_since (bit 13) is absent, the mask is 0xffff2003
    // and the else branch runs.
    if (mask0 == 0xffff0003.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return RunslotState(
        runslotId = runslotId ?: throw Util.missingProperty("runslotId", "runslot_id", reader),
        state = state ?: throw Util.missingProperty("state", "state", reader),
        bastionSquadId = bastionSquadId,
        bastionColorHex = bastionColorHex,
        bastionTag = bastionTag,
        bastionGround30d = bastionGround30d,
        challengerSquadId = challengerSquadId,
        challengerColorHex = challengerColorHex,
        challengerTag = challengerTag,
        challengerGround30d = challengerGround30d,
        contestEndsAt = contestEndsAt,
        ownerHeatPercent = ownerHeat,
        challengerHeatPercent = challengerHeat,
        ownerSince = ownerSince,
        contestedState = contestedState,
        updatedAt = updatedAt
      )
    } else {
      // The defaults constructor takes the sixteen values, then the int mask, then a marker slot;
      // this type list must track RunslotState's primary constructor exactly or
      // getDeclaredConstructor throws NoSuchMethodException.
      val localConstructor = this.constructorRef ?:
          RunslotState::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Double::class.javaObjectType,
          String::class.java, String::class.java, String::class.java, Double::class.javaObjectType,
          Instant::class.java, Double::class.javaObjectType, Double::class.javaObjectType, Instant::class.java,
          String::class.java, Instant::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).apply {
        this@RunslotStateJsonAdapter.constructorRef = this
      }
      // The trailing null fills the marker slot; a missing required key throws while the arguments
      // are evaluated, before any instance is made.
      return localConstructor.newInstance(
          runslotId ?: throw Util.missingProperty("runslotId", "runslot_id", reader),
          state ?: throw Util.missingProperty("state", "state", reader),
          bastionSquadId,
          bastionColorHex,
          bastionTag,
          bastionGround30d,
          challengerSquadId,
          challengerColorHex,
          challengerTag,
          challengerGround30d,
          contestEndsAt,
          ownerHeat,
          challengerHeat,
          ownerSince,
          contestedState,
          updatedAt,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every property under the key fromJson reads it from, in options order, so output keys
   * match what the reader expects.
   */
  override fun toJson(writer: JsonWriter, value: RunslotState?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("runslot_id")
    stringAdapter.toJson(writer, value.runslotId)
    writer.name("state")
    stringAdapter.toJson(writer, value.state)
    writer.name("bastion_squad_id")
    nullableStringAdapter.toJson(writer, value.bastionSquadId)
    writer.name("bastion_color_hex")
    nullableStringAdapter.toJson(writer, value.bastionColorHex)
    writer.name("bastion_tag")
    nullableStringAdapter.toJson(writer, value.bastionTag)
    writer.name("bastion_ground_30d")
    nullableDoubleAdapter.toJson(writer, value.bastionGround30d)
    writer.name("challenger_squad_id")
    nullableStringAdapter.toJson(writer, value.challengerSquadId)
    writer.name("challenger_color_hex")
    nullableStringAdapter.toJson(writer, value.challengerColorHex)
    writer.name("challenger_tag")
    nullableStringAdapter.toJson(writer, value.challengerTag)
    writer.name("challenger_ground_30d")
    nullableDoubleAdapter.toJson(writer, value.challengerGround30d)
    writer.name("contest_ends_at")
    nullableInstantAdapter.toJson(writer, value.contestEndsAt)
    writer.name("owner_heat")
    // The key owner_heat feeds ownerHeatPercent and challenger_heat feeds challengerHeatPercent,
    // so renaming either side means changing both fromJson and this method.
    nullableDoubleAdapter.toJson(writer, value.ownerHeatPercent)
    writer.name("challenger_heat")
    nullableDoubleAdapter.toJson(writer, value.challengerHeatPercent)
    writer.name("owner_since")
    nullableInstantAdapter.toJson(writer, value.ownerSince)
    writer.name("contested_state")
    nullableStringAdapter.toJson(writer, value.contestedState)
    writer.name("updated_at")
    nullableInstantAdapter.toJson(writer, value.updatedAt)
    writer.endObject()
  }
}
