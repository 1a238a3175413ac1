/*
 * Holds one set of mini-map arguments and, when invoked with a Composer and an Int, forwards every
 * captured value unchanged to arMiniMapLambda$15, adding those two values at the end.
 */
package app.valrodex.ar.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class ArMiniMapExternalLambda15(
  val `$onDismiss`: () -> Unit,
  val `$latitude`: Double,
  val `$longitude`: Double,
  val `$items`: List<ArFeedItem>,
  val `$label`: String,
  val `$onSelect`: () -> Unit,
  val `$modifier`: Modifier,
  val `$zoom`: Double,
  val `$heading`: Double,
  val `$$changed`: Int,
  val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int) {
    // The argument order must match arMiniMapLambda$15's parameters; the captured $$changed and
    // $$default go before the composer and the invoke-time changed value.
    return `arMiniMapLambda$15`(`$onDismiss`, `$latitude`, `$longitude`, `$items`, `$label`, `$onSelect`, `$modifier`, `$zoom`, `$heading`, `$$changed`, `$$default`, composer, changed)
  }
}
