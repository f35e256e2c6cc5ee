/*
 * Resolves a squad id to tincture, crest, name and tag, reading `identities` first and falling
 * back to values derived from the id or name, so unlisted squads still get a stable tincture and
 * crest.
 */
package com.ixvilin.app.map

import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.designsystem.Tincture

/** Resolves squad tinctures and identities for map surfaces. `mySquadId` always gets `Ember`. */
data class SquadTinctureResolver(
    val mySquadId: String?,
    val identities: Map<String, MapSquadIdentity> = emptyMap(),
) {
    fun tincture(squadId: String): Tincture {
        if (squadId == mySquadId) return Tincture.Ember
        // Unlisted squads get a tincture chosen by hashing the id, so the same id always gets the
        // same colour.
        return identities[squadId]?.tincture ?: seededTincture(squadId)
    }

    fun crest(squadId: String): SquadCrest {
        return identities[squadId]?.crest ?: SquadCrest.seeded(squadId)
    }

    fun name(squadId: String): String? = identities[squadId]?.name

    fun tag(squadId: String): String? {
        val identity = identities[squadId] ?: return null
        // An explicit tag wins; otherwise one is derived from the name, e.g. "Night Owls" gives
        // "NGH".
        return identity.tag ?: identity.name?.let { derivedTag(it) }
    }

    companion object {
        fun seededTincture(squadId: String): Tincture {
            val choices = Tincture.selectable
            val index = (SquadCrest.fnv1a(squadId) % choices.size.toULong()).toInt()
            return choices[index]
        }

        fun derivedTag(name: String): String? {
            val words = name.split(Regex("""[^\p{L}\p{N}]+""")).filter { it.isNotEmpty() }
            if (words.isEmpty()) return null
            // Three or more words give their initials, e.g. "Red Fox Runners" gives "RFR".
            if (words.size >= 3) {
                return words.take(3).map { it.first() }.joinToString("").uppercase()
            }

            val letters = name.uppercase().filter { it.isLetter() }
            if (letters.length < 3) return letters.ifEmpty { null }

            // Only ASCII vowels are dropped. Three distinct consonants are preferred, then the
            // first three consonants ("Llll" gives "LLL"), then the first three letters.
            val consonants = letters.filterNot { "AEIOU".contains(it) }
            val unique = consonants.toList().distinct().take(3)
            return if (unique.size == 3) {
                unique.joinToString("")
            } else if (consonants.length >= 3) {
                consonants.take(3)
            } else {
                letters.take(3)
            }
        }
    }
}
