/*
 * A key function that returns null for every item, whatever is passed.
 */
package app.valrodex.app.ui.character

private object SlotGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
