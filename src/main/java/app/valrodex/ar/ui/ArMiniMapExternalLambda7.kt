/*
 * Captures the arguments for one mini-map call, including a nullable heading and appearance and
 * two tap callbacks, and on invoke passes them in fixed order to arMiniMapLambda$7, followed by
 * the Composer and Int it receives.
 */
package app.valrodex.ar.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.valrodex.core.model.CharacterAppearance

class ArMiniMapExternalLambda7(
  val `$latitude`: Double,
  val `$longitude`: Double,
  val `$markers`: List<MapMarker>,
  val `$zoom`: Double,
  val `$following`: Boolean,
  val `$onMarkerTap`: (MapMarker) -> Unit,
  val `$title`: String,
  val `$onMapTap`: (Location) -> Unit,
  val `$onClose`: () -> Unit,
  val `$heading`: Double?,
  val `$appearance`: CharacterAppearance?,
  val `$visible`: Boolean,
  val `$modifier`: Modifier,
  val `$distanceMeters`: Boolean,
  val `$$changed`: Int,
  val `$$changed1`: Int,
  val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, changed: Int) {
    // The two captured ints, $$changed and $$changed1, stay separate and are passed as given; the
    // invoke-time changed value comes last, after $$default and the composer.
    return `arMiniMapLambda$7`(`$latitude`, `$longitude`, `$markers`, `$zoom`, `$following`, `$onMarkerTap`, `$title`, `$onMapTap`, `$onClose`, `$heading`, `$appearance`, `$visible`, `$modifier`, `$distanceMeters`, `$$changed`, `$$changed1`, `$$default`, composer, changed)
  }
}
