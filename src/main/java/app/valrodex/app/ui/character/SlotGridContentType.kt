/*
 * Adapts a per-item content-type function so it can be looked up by index into items.
 */
package app.valrodex.app.ui.character

private class SlotGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
