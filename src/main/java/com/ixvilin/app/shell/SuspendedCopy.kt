/*
 * Builds English account-moderation strings from an AccountStatusStore.Suspension, plus a
 * prefilled deletion mailto link and an appeal lead-in. A null until marks a permanent ban: the
 * title switches to the ban wording and untilLine returns null.
 */
package com.ixvilin.app.shell

import android.net.Uri
import com.ixvilin.app.auth.AccountStatusStore
import com.ixvilin.app.designsystem.ModerationCopy
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object SuspendedCopy {
    fun title(s: AccountStatusStore.Suspension): String =
        if (s.until == null) "Your account is permanently banned." else "Your account is suspended."

    fun untilLine(
        s: AccountStatusStore.Suspension,
        locale: Locale = Locale.getDefault(),
    ): String? {
        val until = s.until ?: return null
        val fmt = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", locale)
        // Places until in the system default zone, so the shown wall-clock time follows the
        // device's time zone setting.
        val formatted = fmt.format(until.atZone(ZoneId.systemDefault()))
        return "Until $formatted. You can sign back in after that."
    }

    fun reasonLine(s: AccountStatusStore.Suspension): String? = ModerationCopy.suspensionReason(s.reason)?.let { "Reason: $it" }

    /**
     * Prefilled mailto: for account deletion.
     * `accountId` falls back to "unknown" when null or empty.
     */
    fun deleteAccountMailUrl(
        email: String,
        accountId: String?,
    ): String {
        val id = accountId?.takeIf { it.isNotEmpty() } ?: "unknown"
        val subject = Uri.encode("Delete my account")
        // Uri.encode percent-encodes spaces and the blank-line newlines so the subject and body
        // stay intact as mailto query values.
        val body = Uri.encode("Please delete my IXVILIN account.\n\nAccount id: $id")
        return "mailto:$email?subject=$subject&body=$body"
    }

    const val appealLead = "Think this is wrong? Write to"
}
