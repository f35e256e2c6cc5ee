/*
 * Draws a full-width bordered card whose headline names the live cities from a nullable city list,
 * followed by a fixed footnote. The list is narrowed to live entries and reduced to slug and name
 * pairs. Those pairs go to IxvilinProduct.liveCityDisplayNames, and its result feeds
 * IxvilinProduct.liveCitiesHeadline.
 */
package com.ixvilin.app.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinProduct
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.net.dto.City

@Composable
fun AvailableCitiesCard(list: List<City>?, modifier: Modifier = Modifier) {
    val c = IxvilinTheme.colors
    // A null list is treated as empty, so the card still renders, with the headline built from an
    // empty name list.
    val cities = (list ?: emptyList()).filter { it.isLive }
    val liveCityNames = IxvilinProduct.liveCityDisplayNames(cities.map { city -> city.slug to city.name })
    // The caller's modifiers come before fillMaxWidth in the chain.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(IxvilinRadius.card),
        colors = CardDefaults.cardColors(containerColor = c.bgSurface),
        border = BorderStroke(1.dp, c.lineHairline),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The footnote below is static text that does not depend on the list, so it shows even
            // when no city is live.
            Text(
                text = IxvilinProduct.liveCitiesHeadline(liveCityNames),
                style = IxvilinType.textSubEmphasis,
                color = c.textPrimary,
            )
            Text(
                text = "Blocks appear when you're in one of them.",
                style = IxvilinType.textFoot,
                color = c.textSecondary,
            )
        }
    }
}
