/*
 * Turns nullable account fields into profile header strings, replacing blank or missing values
 * with fixed fallbacks so no raw null reaches the UI.
 */
package com.ixvilin.app.profile

import java.util.Locale

/**
 * Identity/presentation rules of the Profile screen.
 */
object ProfileIdentity {
    const val fallbackDisplayName = "Runner"

    fun displayName(nickname: String?, email: String?): String =
        nickname?.trim()?.ifEmpty { null }
            ?: email?.substringBefore('@', "")?.ifEmpty { null }
            ?: fallbackDisplayName

    /**
     * A non-blank role wins over isCaptain, for example " sQUAD lead " becomes "Squad lead".
     */
    fun roleLabel(role: String?, isCaptain: Boolean): String {
        val trimmed = role?.trim().orEmpty()
        return if (trimmed.isNotEmpty()) {
            trimmed.take(1).uppercase(Locale.ROOT) +
                trimmed.drop(1).lowercase(Locale.ROOT)
        } else if (isCaptain) {
            "Captain"
        } else {
            "Member"
        }
    }

    /**
     * An empty name gives 'R', the first letter of fallbackDisplayName.
     */
    fun initial(name: String): Char =
        name.firstOrNull()?.uppercaseChar() ?: 'R'

    /**
     * Without a squad, role and city are ignored. Otherwise the non-null parts are joined, for
     * example "Foxes · Berlin".
     */
    fun heroSubtitle(
        squadName: String?,
        role: String?,
        cityName: String?,
    ): String =
        if (squadName == null) "No squad yet" else listOfNotNull(squadName, role, cityName).joinToString(" · ")

    fun navSubtitle(displayName: String, handle: String?): String {
        val firstName = displayName.substringBefore(' ')
        if (handle == null) return firstName
        return "$firstName · $handle"
    }
}
