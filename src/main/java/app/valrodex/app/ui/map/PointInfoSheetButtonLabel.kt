package app.valrodex.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R

/**
 * Надпись главной кнопки: пока считается подход — текст расчёта,
 * иначе — текст навигации.
 */
@Composable
private fun RowScope.pointInfoSheetButtonLabel(approachLoading: Boolean) {
    // While approachLoading is true, the button shows the computing text instead of the navigate
    // text.
    Text(
        if (approachLoading)
            stringResource(R.string.route_computing_approach)
        else
            stringResource(R.string.route_navigate),
    )
}
