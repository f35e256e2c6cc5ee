/*
 * Shows a full-screen notice for a suspended account, builds its text from the suspension via
 * SuspendedCopy, and hands both mail actions to openUrl. The appeal address is either the
 * suspension's appealEmail or the fallback, and it feeds both the mailto link and the deletion
 * mail URL, which also takes accountId. Signing out is left to the caller through onSignOut.
 */
package com.ixvilin.app.shell

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.auth.AccountStatusStore
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType

/**
 * Full-screen suspended-account notice. The only in-app action is Sign out;
 * the appeal email is a tappable aid, and the deletion row opens a pre-filled
 * mail. Copy comes from
 * [SuspendedCopy.title]/[SuspendedCopy.untilLine]/[SuspendedCopy.reasonLine].
 */
@Composable
fun SuspendedAccountScreen(suspension: AccountStatusStore.Suspension, accountId: String?, onSignOut: () -> Unit) {
    val colors = IxvilinTheme.colors
    // The composition's context is passed to openUrl to start activities and is a key of both
    // remembered click handlers, so they are rebuilt when it changes.
    val context = LocalContext.current
    // Falls back to the default address when no appeal email is given.
    val email = suspension.appealEmail.orEmpty().ifEmpty { "appeals@mail.example" }

    // The weighted spacers at the top and just above the button share the spare height equally, so
    // the notice block sits centred in the space above the button and Sign out stays at the
    // bottom.
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bgBase),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        // With contentDescription null, screen readers skip this icon and rely on the title text.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = colors.badgeContested.ink,
            modifier = Modifier.size(44.dp),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(horizontal = IxvilinSpace.lg),
        ) {
            Text(
                SuspendedCopy.title(suspension),
                style = IxvilinType.displayTitle,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
            )
            // A null untilLine or reasonLine emits no Text, and spacedBy puts gaps only between
            // emitted children, so a missing line leaves no empty gap.
            SuspendedCopy.untilLine(suspension)?.let {
                Text(it, style = IxvilinType.textSub, color = colors.textSecondary, textAlign = TextAlign.Center)
            }
            // The extra xs top padding adds to the sm gap to set the reason apart from the lines
            // above it.
            SuspendedCopy.reasonLine(suspension)?.let {
                Text(
                    it,
                    style = IxvilinType.textSub,
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = IxvilinSpace.xs),
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Think this is wrong? Write to", style = IxvilinType.textFoot, color = colors.textSecondary)
            // The remember keys are context and email, so the click lambda is rebuilt only when
            // either changes; the URI is plain interpolation, so an address a@b gives mailto:a@b.
            Text(
                email,
                style = IxvilinType.textSubEmphasis,
                color = colors.brandFill,
                modifier = Modifier.clickable(onClick = remember(context, email) { { openUrl(context, "mailto:$email") } }),
            )
        }
        // Deletion goes by email: this opens a pre-filled mail to the same
        // address as the appeal link above.
        Row(
            modifier = Modifier
                .padding(horizontal = IxvilinSpace.lg)
                .fillMaxWidth()
                .clip(RoundedCornerShape(IxvilinRadius.card))
                .background(colors.bgSurface)
                .clickable(onClick = remember(context, email, accountId) { { openUrl(context, SuspendedCopy.deleteAccountMailUrl(email, accountId)) } })
                .padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In the row's modifiers, clip comes before background and clickable, so the fill and
            // ripple follow the rounded card. The inner padding comes after clickable, so the
            // whole padded card is tappable. Weight 1f lets this label take the remaining width
            // and pushes the mail icon to the trailing edge.
            Text(
                "Delete my account",
                style = IxvilinType.textSub,
                color = colors.textPrimary,
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = Icons.Filled.Email,
                contentDescription = null,
                tint = colors.textTertiary,
                modifier = Modifier.size(16.dp),
            )
        }
        Spacer(Modifier.weight(1f))
        // fillMaxWidth comes before the horizontal padding, so the button spans the width less lg
        // on each side. The bottom xl padding keeps it off the screen edge.
        OutlinedButton(
            onClick = onSignOut,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = IxvilinSpace.lg)
                .padding(bottom = IxvilinSpace.xl),
        ) { Text("Sign out", style = IxvilinType.textSubEmphasis, color = colors.statusDanger) }
    }
}

/**
 * Fires an ACTION_VIEW intent for the URL. When no app can handle it, ActivityNotFoundException is
 * caught and ignored, so the tap does nothing instead of crashing. Any other exception still
 * propagates.
 */
private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
    }
}
