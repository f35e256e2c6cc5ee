/*
 * Orders the crest editor's steps from tag to confirm. The three shield steps carry frozen-field
 * keys.
 */
package com.ixvilin.app.squad

enum class CrestStep(val title: String, val frozenKey: String? = null) {
    Tag("Tag"),
    Tinctures("Tinctures"),
    Division("Division", frozenKey = "division"),
    Emblem("Emblem", frozenKey = "emblem"),
    Shape("Shield", frozenKey = "shape"),
    Confirm("Confirm"),
    ;

    /**
     * Both moves clamp at the ends, so Confirm.next is Confirm and Tag.previous is Tag.
     */
    val next get() = entries[(ordinal + 1).coerceAtMost(entries.lastIndex)]
    val previous get() = entries[(ordinal - 1).coerceAtLeast(0)]
}
