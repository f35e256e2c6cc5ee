/*
 * Reads and writes SquadDetailResponse JSON, passing the squad, members and stats values to
 * adapters taken from Moshi once at construction. fromJson records in a bit mask which fields with
 * defaults arrived. If all of them arrived, it calls the primary constructor; otherwise it calls a
 * reflected constructor that fills in defaults, cached in constructorRef. toJson writes all three
 * names in a fixed order.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SquadDetailResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SquadDetailResponse>() {
    /**
     * Positions here are what selectName returns: 0 squad, 1 members, 2 stats.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("squad", "members", "stats")

    private val squadAdapter: JsonAdapter<Squad> =
        moshi.adapter(Squad::class.java, emptySet(), "squad")

    private val listOfSquadMemberAdapter: JsonAdapter<List<SquadMember>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, SquadMember::class.java),
            emptySet(),
            "members",
        )

    /**
     * Only this adapter's result may be null, so an explicit JSON null for stats is kept rather
     * than rejected.
     */
    private val nullableSquadStatsAdapter: JsonAdapter<SquadStats?> =
        moshi.adapter(SquadStats::class.java, emptySet(), "stats")

    /**
     * Volatile so that a constructor found by one thread is seen by others; simultaneous first
     * calls may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<SquadDetailResponse>? = null

    override fun fromJson(reader: JsonReader): SquadDetailResponse {
        var squad: Squad? = null
        var members: List<SquadMember>? = null
        var stats: SquadStats? = null
        // бит сбрасывается, когда поле со значением по умолчанию пришло в JSON
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    squad = squadAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("squad", "squad", reader)
                }
                1 -> {
                    members = listOfSquadMemberAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("members", "members", reader)
                    // Clears bit 1 (value 2); squad has no bit because it has no default.
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    stats = nullableSquadStatsAdapter.fromJson(reader)
                    // Clears bit 2 (value 4) even for a JSON null, since an explicit null still
                    // counts as supplied.
                    mask = mask and 0xfffffffb.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -1 with bits 1 and 2 cleared is -7. Bit 1 is cleared only after a non-null read, so
        // members is set here.
        if (mask == -7) {
            return SquadDetailResponse(
                squad ?: throw Util.missingProperty("squad", "squad", reader),
                members as List<SquadMember>,
                stats,
            )
        }

        // не все поля пришли — конструктор с маской подставит значения по умолчанию
        val localConstructor: Constructor<SquadDetailResponse> = this.constructorRef
            ?: SquadDetailResponse::class.java.getDeclaredConstructor(
                Squad::class.java,
                List::class.java,
                SquadStats::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }

        // Set bits mark parameters that take their defaults. For example, stats present and
        // members absent leaves mask -5, so only members is defaulted.
        return localConstructor.newInstance(
            squad ?: throw Util.missingProperty("squad", "squad", reader),
            members,
            stats,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: SquadDetailResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("squad")
        squadAdapter.toJson(writer, value.squad)
        writer.name("members")
        listOfSquadMemberAdapter.toJson(writer, value.members)
        writer.name("stats")
        nullableSquadStatsAdapter.toJson(writer, value.stats)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SquadDetailResponse)"
}
