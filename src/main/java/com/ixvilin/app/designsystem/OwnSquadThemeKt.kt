@file:JvmName("OwnSquadThemeKt")

package com.ixvilin.app.designsystem

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The [OwnSquadTheme] in effect; defaults to [OwnSquadTheme.own]. */
internal val LocalOwnSquadTheme: ProvidableCompositionLocal<OwnSquadTheme> = compositionLocalOf { OwnSquadTheme.own }
