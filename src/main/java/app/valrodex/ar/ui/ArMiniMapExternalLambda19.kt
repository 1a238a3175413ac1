/*
 * Captures a back callback, position, zoom, heading and modifier, and on invoke passes them with
 * the Composer and Int it receives to arMiniMapLambda$19.
 */
package app.valrodex.ar.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class ArMiniMapExternalLambda19(
  val `$onBack`: () -> Unit,
  val `$latitude`: Double,
  val `$longitude`: Double,
  val `$zoom`: Double,
  val `$heading`: Double,
  val `$modifier`: Modifier,
  val `$$changed`: Int,
  val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int) {
    // The order here must match arMiniMapLambda$19's parameters, with the composer and changed
    // last.
    return `arMiniMapLambda$19`(`$onBack`, `$latitude`, `$longitude`, `$zoom`, `$heading`, `$modifier`, `$$changed`, `$$default`, composer, changed)
  }
}
