/*
 * Reads and writes InviteLinkEnvelope as a JSON object whose only recognised key, invite_link,
 * must be present and non-null; its content is handed to the InviteLink adapter, and any other key
 * is skipped.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class InviteLinkEnvelopeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InviteLinkEnvelope>() {
    /**
     * selectName returns 0 for invite_link and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("invite_link")

    private val inviteLinkAdapter: JsonAdapter<InviteLink> = moshi.adapter(InviteLink::class.java,
        emptySet(), "inviteLink")

    /**
     * A capacity of 40 is the exact length of the result: 21 characters for the prefix, 18 for the
     * class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("InviteLinkEnvelope").append(')')
    }

    override fun fromJson(reader: JsonReader): InviteLinkEnvelope {
        reader.beginObject()
        var inviteLink: InviteLink? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws at once, a missing key is caught after the loop by
                // missingProperty, and if the key appears twice the last value is kept.
                0 -> inviteLink = inviteLinkAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("inviteLink", "invite_link", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return InviteLinkEnvelope(
            inviteLink = inviteLink ?: throw Util.missingProperty("inviteLink", "invite_link", reader)
        )
    }

    /**
     * Writes exactly one key; a null envelope throws instead of being written as a JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: InviteLinkEnvelope?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("invite_link")
        inviteLinkAdapter.toJson(writer, value_.inviteLink)

        writer.endObject()
    }
}
