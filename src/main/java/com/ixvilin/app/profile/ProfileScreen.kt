/*
 * Renders the profile tab in Compose as a Scaffold with a top bar over a scrolling body: a rename
 * notice, the hero, an all-time stats card and a badge shelf. ProfileScreen works out the display
 * name and squad role label through ProfileIdentity, then passes them down with the caller's data.
 * The only state it holds is one remembered NicknameEditModel, which it hands to Hero. In Hero,
 * tapping the name starts editing, and the model's saved notice shows under the name. Each
 * composable reads its colors from IxvilinTheme.colors when it runs.
 */
package com.ixvilin.app.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinColors
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.net.dto.User

/**
 * Profile tab — hero identity, all-time stats, badge shelf.
 */
@Composable
fun ProfileScreen(
    user: User?,
    squad: Squad?,
    role: String?,
    stats: AllTimeStats,
    api: IxvilinApi,
    onNicknameSaved: (User) -> Unit,
    onOpenSettings: () -> Unit,
    /** Caller-resolved squad line beneath the name. */
    subtitle: String? = null,
    /** The player's handle, shown in the top bar title. */
    handle: String? = null,
    /** Achievements shown on the badge shelf. */
    badges: List<Badge> = emptyList(),
) {
    val c = IxvilinTheme.colors
    // The display name is built from the nickname alone; when user is null, the nickname passed in
    // is null too.
    val displayName = ProfileIdentity.displayName(user?.nickname, null)
    // The role label stays null when there is no squad. Captaincy compares the squad's captain id
    // with user?.id, so with no user the comparison is against null.
    val squadRole = squad?.let { ProfileIdentity.roleLabel(role, it.captainUserId == user?.id) }
    // Kept for as long as the screen is composed, so a new onNicknameSaved lambda is ignored and the
    // first one is kept. (Not keyed on api: a Retrofit proxy never equals itself, which rebuilt the
    // model on every recomposition and dropped the saved notice.)
    val editModel = remember { NicknameEditModel(api, onNicknameSaved) }

    // The Scaffold gives innerPadding for the space the top bar takes, and ProfileScreenBody must
    // apply it so the content does not sit under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(c, displayName, handle) },
                actions = { TopBarActions(onOpenSettings, c) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bgBase),
            )
        },
        containerColor = c.bgBase,
    ) { innerPadding ->
        ProfileScreenBody(innerPadding, user, displayName, editModel, squad, squadRole, subtitle, stats, badges)
    }
}

/** Top bar title: the first name, with the handle when there is one. */
@Composable
private fun TopBarTitle(c: IxvilinColors, displayName: String, handle: String?) {
    // The string comes entirely from ProfileIdentity.navSubtitle, so how the handle is combined
    // with the name is decided there.
    Text(ProfileIdentity.navSubtitle(displayName, handle), color = c.textPrimary, style = IxvilinType.displaySection)
}

/** Top bar action that opens Settings. */
@Composable
private fun TopBarActions(onOpenSettings: () -> Unit, c: IxvilinColors) {
    IconButton(onClick = onOpenSettings) {
        // The content description gives the icon-only button a spoken label for accessibility
        // services.
        Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = c.textSecondary)
    }
}

/**
 * Scrolling page body: the rename notice when a moderator asked for a new name, the hero, the
 * all-time card and the badge shelf.
 */
@Composable
private fun ProfileScreenBody(
    innerPadding: PaddingValues,
    user: User?,
    displayName: String,
    editModel: NicknameEditModel,
    squad: Squad?,
    squadRole: String?,
    subtitle: String?,
    stats: AllTimeStats,
    badges: List<Badge>,
) {
    // Modifier order matters here. padding(innerPadding) comes before verticalScroll, so the
    // viewport stays clear of the top bar. The later md padding is inside the scroll, so it moves
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(IxvilinSpace.md),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.lg),
    ) {
        // The banner shows only when the flag is exactly true; a null user or a null or false flag
        // shows nothing.
        if (user?.renameRequired == true) RenameBanner()
        // A caller-supplied subtitle wins. Otherwise it is built from the squad name and role, and
        // both are null when there is no squad.
        Hero(displayName, user, editModel, subtitle ?: ProfileIdentity.heroSubtitle(squad?.name, squadRole, null))
        AllTimeCard(stats)
        BadgesCard(badges)
    }
}

/**
 * Notice shown after a moderator removed the nickname: a full-width card in
 * the contested badge colors, prompting the player to choose a new name.
 */
@Composable
private fun RenameBanner() {
    val c = IxvilinTheme.colors
    // One shape is shared by the background and the border, so their rounded corners line up.
    val shape = RoundedCornerShape(IxvilinSpace.sm)
    Text(
        text = "A moderator removed your nickname. Tap your name below to choose a new one.",
        modifier = Modifier
            .fillMaxWidth()
            .background(c.badgeContested.background, shape)
            .border(IxvilinMetrics.hairlineWidth, c.badgeContested.border, shape)
            .padding(IxvilinSpace.sm),
        color = c.textPrimary,
        style = IxvilinType.textFoot,
    )
}

/**
 * Centered hero column with three parts: a rounded avatar tile tinted from the user's color
 * showing the name's initial, a name row that swaps in place for the nickname editor, and the
 * subtitle.
 */
@Composable
private fun Hero(
    displayName: String,
    user: User?,
    editModel: NicknameEditModel,
    subtitle: String,
) {
    val c = IxvilinTheme.colors
    // Tincture.nearest maps the user's colorHex to a tincture; with no user the avatar falls back
    // to Argent. The dark or light map variant is then picked from the theme.
    val tincture = user?.let { Tincture.nearest(it.colorHex) } ?: Tincture.Argent

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = IxvilinSpace.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
    ) {
        // Squircle avatar with initial
        Box(
            modifier = Modifier
                .size(88.dp)
                .background(
                    color = if (c.isDark) tincture.onDarkMap else tincture.onLightMap,
                    shape = RoundedCornerShape(26.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The initial is converted to text before display, so the tile shows whatever
            // ProfileIdentity.initial picks from the display name.
            Text(
                text = ProfileIdentity.initial(displayName).toString(),
                color = c.brandInk,
                style = IxvilinType.displayTitle,
            )
        }

        // Name + squad — name swaps to the nickname editor in place.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
        ) {
            // While the model is editing, the editor replaces both the name row and the saved
            // notice. When editing ends, the row and any notice come back.
            if (editModel.isEditing) {
                NicknameEditField(
                    editModel,
                    displayName,
                    modifier = Modifier.padding(horizontal = IxvilinSpace.xs),
                )
            } else {
                // The row is only clickable when a user is present. begin is seeded with the
                // current display name, so the editor starts from what is shown.
                Row(
                    modifier = Modifier.clickable(enabled = user != null) { editModel.begin(displayName) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = displayName,
                        color = c.textPrimary,
                        style = IxvilinType.displaySection,
                    )
                    // The edit icon follows the same user check as the clickable row, so it
                    // appears only when tapping actually starts editing.
                    if (user != null) {
                        Icon(
                            imageVector = Icons.Filled.Edit,
                            contentDescription = "Edit display name",
                            tint = c.textTertiary,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
                // Neutral save confirmation, inline under the name.
                editModel.savedNotice?.let { line ->
                    Text(
                        text = line,
                        color = c.textTertiary,
                        style = IxvilinType.textFoot,
                    )
                }
            }
            // The subtitle sits outside the editing branch, so it stays visible during editing.
            Text(
                text = subtitle,
                color = c.textSecondary,
                style = IxvilinType.textFoot,
            )
        }
    }
}

/**
 * Titled stats card: four equal-width columns for runs, kilometres, claims and raids on a rounded
 * surface.
 */
@Composable
private fun AllTimeCard(stats: AllTimeStats) {
    val c = IxvilinTheme.colors
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text = "All-time", color = c.textPrimary, style = IxvilinType.displaySection)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.bgSurface, RoundedCornerShape(IxvilinSpace.sm))
                .padding(horizontal = IxvilinSpace.sm, vertical = IxvilinSpace.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Every column gets weight 1f, so each takes a quarter of the row's width whatever the
            // length of its number.
            StatColumn(value = stats.totalRuns.toString(), label = "runs", modifier = Modifier.weight(1f))
            // The distance is rounded to one decimal, for example 12.345 gives "12.3". Kotlin's
            // String.format uses the default locale, so some devices show "12,3".
            StatColumn(value = "%.1f".format(stats.totalKilometers), label = "km", modifier = Modifier.weight(1f))
            StatColumn(value = stats.blocksClaimed.toString(), label = "claims", modifier = Modifier.weight(1f))
            StatColumn(value = stats.raidsTriggered.toString(), label = "raids", modifier = Modifier.weight(1f))
        }
    }
}

/**
 * A value stacked over its label and centered; the caller supplies the modifier that carries the
 * width weight.
 */
@Composable
private fun StatColumn(value: String, label: String, modifier: Modifier) {
    val c = IxvilinTheme.colors
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
    ) {
        Text(
            text = value,
            color = c.textPrimary,
            style = IxvilinType.metricLarge,
        )
        Text(
            text = label,
            color = c.textTertiary,
            style = IxvilinType.labelMicro,
        )
    }
}

/**
 * The achievement shelf: badge tiles over a shared surface. Locked badges
 * render in neutrals with a "?" glyph.
 */
@Composable
private fun BadgesCard(badges: List<Badge>) {
    val c = IxvilinTheme.colors
    // The locked count is derived as size minus unlocked. For example, 5 badges with 2 unlocked
    // reads "2 unlocked · 3 locked". An empty list gives an empty row and "0 unlocked · 0 locked".
    val unlocked = badges.count { it.unlocked }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text = "Badges", color = c.textPrimary, style = IxvilinType.displaySection)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.bgSurface, RoundedCornerShape(IxvilinSpace.sm))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        ) {
            // All tiles are laid out in a single row, 10dp apart, in list order.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                badges.forEach { b -> BadgeTile(b) }
            }
            Text(
                text = "$unlocked unlocked · ${badges.size - unlocked} locked",
                color = c.textTertiary,
                style = IxvilinType.labelMicro,
            )
        }
    }
}

/**
 * One 56dp rounded tile whose fill comes from the badge's tint, with either the badge icon or a
 * question mark.
 */
@Composable
private fun BadgeTile(badge: Badge) {
    val c = IxvilinTheme.colors
    // A locked badge always uses the Locked tint, whatever tint it carries, so locked tiles all
    // share the raised neutral fill.
    val tint = if (badge.unlocked) badge.tint else Badge.Tint.Locked
    // Used as an expression with no else branch, this when must cover every Tint value, so adding
    // a value means adding a fill here.
    val bg = when (tint) {
        Badge.Tint.Own -> c.brandFill
        Badge.Tint.Contested -> c.badgeContested.ink
        Badge.Tint.Streak -> c.statusWarn
        Badge.Tint.Defense -> c.statusDanger
        Badge.Tint.Locked -> c.bgRaised
    }
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(bg, RoundedCornerShape(IxvilinSpace.md)),
        contentAlignment = Alignment.Center,
    ) {
        // An unlocked tile shows its icon in white, with the badge title as its content
        // description. A locked tile shows only a "?" glyph and no description.
        if (badge.unlocked) {
            Icon(
                imageVector = badge.icon,
                contentDescription = badge.title,
                tint = Color.White,
                modifier = Modifier.size(22.dp),
            )
        } else {
            Text("?", color = c.textTertiary, style = IxvilinType.displaySection)
        }
    }
}
