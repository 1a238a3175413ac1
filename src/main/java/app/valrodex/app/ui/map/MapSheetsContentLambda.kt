/*
 * Stores every argument of one mapSheetsContent call, including the changedFlags, changedFlags1
 * and defaultFlags bitmasks, and repeats that call each time it is invoked with a composer and a
 * changed value. It implements Function2 so it can be passed wherever a two-argument function is
 * expected. All fields are vals, so each invocation re-runs the call with the same captured
 * values.
 */
package app.valrodex.app.ui.map

import androidx.compose.runtime.Composer
import app.valrodex.core.model.PointDto

/** Лямбда перекомпозиции: вызывает mapSheetsContent с захваченными аргументами и composer. */
@Suppress("LongParameterList")
class MapSheetsContentLambda(
    val point: PointDto,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val anchor: RoutePanelAnchor,
    val firstCallback: (Any) -> Unit,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val secondCallback: (PointDto) -> Unit,
    val fifthAction: () -> Unit,
    val thirdCallback: (Any) -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both parameters are cast unchecked to Composer and Int. A value of another type throws
     * ClassCastException before mapSheetsContent runs.
     */
    override fun invoke(
        composer: Any?,
        changed: Any?,
    ): Any =
        mapSheetsContent(
            point,
            firstFlag,
            secondFlag,
            thirdFlag,
            fourthFlag,
            fifthFlag,
            sixthFlag,
            anchor,
            firstCallback,
            firstAction,
            secondAction,
            thirdAction,
            fourthAction,
            secondCallback,
            fifthAction,
            thirdCallback,
            changedFlags,
            changedFlags1,
            defaultFlags,
            composer as Composer,
            changed as Int,
        )
}
