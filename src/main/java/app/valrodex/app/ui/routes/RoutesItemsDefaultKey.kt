/*
 * A key function that ignores its argument and always returns null.
 */
package app.valrodex.app.ui.routes

object RoutesItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
