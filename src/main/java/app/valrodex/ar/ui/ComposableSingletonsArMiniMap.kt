package app.valrodex.ar.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mapbox.maps.extension.compose.ornaments.attribution.MapAttributionScope
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope
import com.mapbox.maps.extension.compose.ornaments.logo.MapLogoScope
import com.mapbox.maps.extension.compose.ornaments.scalebar.MapScaleBarScope

internal object ComposableSingletonsArMiniMap {
    /** Kompas mini-mapy jest ukryty. */
    internal var lambda1: @Composable MapCompassScope.() -> Unit = {}

    /** Podziałka mini-mapy jest ukryta. */
    internal var lambda2: @Composable MapScaleBarScope.() -> Unit = {}

    /**
     * No content padding and bottom-start alignment, so the logo's position comes only from
     * licenseLogoStart and licenseInset.
     */
    internal var lambda3: @Composable MapLogoScope.() -> Unit = {
        Logo(
            modifier = Modifier.padding(
                start = ArMiniMapStyle.licenseLogoStart,
                bottom = ArMiniMapStyle.licenseInset,
            ),
            contentPadding = PaddingValues(0.dp),
            alignment = Alignment.BottomStart,
        )
    }

    /**
     * Uses the same bottom inset and alignment as the logo, so both share one bottom line; their
     * horizontal spacing rests only on the two start values.
     */
    internal var lambda4: @Composable MapAttributionScope.() -> Unit = {
        Attribution(
            modifier = Modifier.padding(
                start = ArMiniMapStyle.licenseAttributionStart,
                bottom = ArMiniMapStyle.licenseInset,
            ),
            contentPadding = PaddingValues(0.dp),
            alignment = Alignment.BottomStart,
        )
    }
}
