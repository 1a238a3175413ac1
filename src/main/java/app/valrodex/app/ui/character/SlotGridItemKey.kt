/*
 * Adapts a per-item key function to index lookup into items.
 */
package app.valrodex.app.ui.character

private class SlotGridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
