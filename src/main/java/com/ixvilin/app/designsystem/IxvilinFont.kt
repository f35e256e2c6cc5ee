package com.ixvilin.app.designsystem

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.ixvilin.app.R

/**
 * Font families of the design system, built from the Fira Sans, Fira Sans
 * Condensed and Fira Sans Extra Condensed font resources:
 * - [sans] — regular, semibold and bold
 * - [condensed] — semibold and bold
 * - [extraCondensed] — bold only
 */
object IxvilinFont {

    val sans: FontFamily = FontFamily(
        Font(R.font.firasans_regular, FontWeight.Normal),
        Font(R.font.firasans_semibold, FontWeight.SemiBold),
        Font(R.font.firasans_bold, FontWeight.Bold),
    )

    /**
     * Has no Normal face, so asking for another weight makes Compose pick the closest listed face.
     */
    val condensed: FontFamily = FontFamily(
        Font(R.font.firasanscondensed_semibold, FontWeight.SemiBold),
        Font(R.font.firasanscondensed_bold, FontWeight.Bold),
    )

    /**
     * Only one face, so every weight requested resolves to this bold file.
     */
    val extraCondensed: FontFamily = FontFamily(
        Font(R.font.firasansextracondensed_bold, FontWeight.Bold),
    )
}
