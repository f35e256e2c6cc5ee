package com.ixvilin.app.designsystem

import androidx.compose.ui.graphics.Color

/**
 * A squad's heraldic identity: a shield of one [ShieldShape], one [Division], two
 * [CrestTincture]s, an [Emblem] and a [rank].
 *
 * [isValid] is the armory rule: a field/charge of the same metallic class is an
 * unreadable bearing.
 */
data class SquadCrest(
    val shape: ShieldShape,
    val division: Division,
    val field: CrestTincture,
    val charge: CrestTincture,
    val emblem: Emblem,
    val rank: Int = 1,
) {
    /** Heraldically "the metal": the field when it is a metal, else the charge. */
    val metal: CrestTincture get() = if (this.field.isMetal) this.field else charge

    /** The armory rule: field and charge differ in metallic class, and rank is 1 to 5. */
    val isValid: Boolean get() = this.field.isMetal != charge.isMetal && rank in 1..5

    enum class CrestTincture(val displayName: String, val color: Color, val hatch: TinctureHatch) {
        Or("Or", Primitives.crestOr, TinctureHatch.Stipple),
        Argent("Argent", Tincture.Argent.onDarkMap, TinctureHatch.Plain),
        Vert("Vert", Tincture.Vert.onDarkMap, TinctureHatch.Bend),
        Celeste("Celeste", Tincture.Celeste.onDarkMap, TinctureHatch.Vertical),
        Azure("Azure", Tincture.Azure.onDarkMap, TinctureHatch.Horizontal),
        Murrey("Murrey", Tincture.Murrey.onDarkMap, TinctureHatch.BendSinister);

        /**
         * The wire value comes from the constant's name, so renaming a constant breaks parsing of
         * stored crests.
         */
        val wire: String get() = name.lowercase()
        val isMetal: Boolean get() = this == Or || this == Argent

        companion object {
            /**
             * These lists keep entries order: metals is [Or, Argent] and colours is [Vert,
             * Celeste, Azure, Murrey]. seeded indexes into both.
             */
            val metals = entries.filter { it.isMetal }
            val colours = entries.filterNot { it.isMetal }
        }
    }

    enum class Division(val wire: String, val displayName: String) {
        Plain("plain", "Plain"),
        PerPale("per_pale", "Per pale"),
        PerFess("per_fess", "Per fess"),
        PerBend("per_bend", "Per bend"),
        PerBendSinister("per_bend_sinister", "Bend sinister"),
        Quarterly("quarterly", "Quarterly"),
        Chevron("chevron", "Chevron"),
        Pile("pile", "Pile"),
        Fess("fess", "Fess"),
        Pale("pale", "Pale"),
    }

    enum class Emblem(val displayName: String) {
        Wolf("Wolf"),
        Stag("Stag"),
        Rook("Rook"),
        Lion("Lion"),
        Raven("Raven"),
        Boar("Boar"),
        Bolt("Bolt"),
        Key("Key"),
        Anchor("Anchor"),
        Hammer("Hammer"),
        Flame("Flame"),
        Mullet("Star");

        /**
         * Mullet goes over the wire as "mullet" even though it displays as "Star".
         */
        val wire: String get() = name.lowercase()
    }

    enum class ShieldShape(val displayName: String) {
        Heater("Heater"),
        French("French"),
        Iberian("Iberian"),
        Lozenge("Lozenge"),
        Banner("Banner");

        val wire: String get() = name.lowercase()

        companion object {
            /** What [SquadCrest.seeded] may allocate. */
            val allocatable = listOf(Heater, French, Iberian)
        }
    }

    companion object {
        /** The crest wire version. */
        const val wireVersion: Int = 1

        /** Titles for ranks 1 through 5. */
        val rankTitles = listOf("Scout", "Pacer", "Warden", "Vanguard", "Sovereign")

        fun rankTitle(rank: Int): String =
            rankTitles[rank.coerceIn(1, rankTitles.size) - 1]

        /**
         * Parses a crest from its wire fields. Returns null for an unknown version, an
         * unknown value in any field, or a crest that breaks the armory rule.
         */
        fun fromWire(
            v: Int,
            shape: String,
            division: String,
            field: String,
            charge: String,
            emblem: String,
            rank: Int,
        ): SquadCrest? {
            if (v != wireVersion) return null
            val parsedShape = ShieldShape.entries.firstOrNull { it.wire == shape } ?: return null
            val parsedDivision = Division.entries.firstOrNull { it.wire == division } ?: return null
            val parsedField = CrestTincture.entries.firstOrNull { it.wire == field } ?: return null
            val parsedCharge = CrestTincture.entries.firstOrNull { it.wire == charge } ?: return null
            val parsedEmblem = Emblem.entries.firstOrNull { it.wire == emblem } ?: return null
            val crest = SquadCrest(parsedShape, parsedDivision, parsedField, parsedCharge, parsedEmblem, rank)
            // A rank outside 1..5 is rejected here through isValid.
            return crest.takeIf { it.isValid }
        }

        /** FNV-1a 64-bit hash of the string's UTF-8 bytes. */
        fun fnv1a(s: String): ULong {
            var h = 0xcbf29ce484222325uL
            for (c in s.encodeToByteArray()) {
                // toUByte keeps bytes of 0x80 and above from sign-extending. The multiply wraps
                // modulo 2^64 as FNV-1a requires.
                h = (h xor c.toUByte().toULong()) * 0x100000001b3uL
            }
            return h
        }

        /**
         * Deterministically deals a crest from a squad id. The metal rule holds by
         * construction: one tincture is always a metal and the other a colour.
         */
        fun seeded(squadId: String): SquadCrest {
            // Seeded crests depend on this hash, the order of the draws below and the order of
            // every enum's entries. Changing any of them re-deals the crest of every existing
            // squad.
            var h = fnv1a(squadId)
            // Draws a digit in base [mod] from the hash, consuming it.
            val take = { mod: Int ->
                val v = (h % mod.toULong()).toInt()
                h /= mod.toULong()
                v
            }
            // Each take reads one mixed-radix digit of the hash. The radices multiply to
            // 10·2·4·2·3·12 = 5760, far below 2^64, so every draw is well defined.
            val division = Division.entries[take(Division.entries.size)]
            val metalIndex = take(CrestTincture.metals.size)
            val colourIndex = take(CrestTincture.colours.size)
            val metalIsField = take(2) != 0
            // Only Heater, French or Iberian can come out here, though fromWire still accepts
            // every shape.
            val shape = ShieldShape.allocatable[take(ShieldShape.allocatable.size)]
            val emblem = Emblem.entries[take(Emblem.entries.size)]
            val m = CrestTincture.metals[metalIndex]
            val c = CrestTincture.colours[colourIndex]
            return SquadCrest(
                shape,
                division,
                field = if (metalIsField) m else c,
                charge = if (metalIsField) c else m,
                emblem,
            )
        }

        /** Every field/charge pairing that satisfies the metal rule. */
        val tincturePairs: List<Pair<CrestTincture, CrestTincture>> = buildList {
            for (a in CrestTincture.entries) for (b in CrestTincture.entries) {
                // With 2 metals and 4 colours this yields 2·4·2 = 16 ordered pairs.
                if (a.isMetal != b.isMetal) add(a to b)
            }
        }
    }
}
