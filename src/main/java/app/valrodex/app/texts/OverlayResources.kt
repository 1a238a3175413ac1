package app.valrodex.app.texts

import android.content.res.Resources

/** A [Resources] wrapper: same as [base] except every `getString`/`getText` lookup
 *  is first checked against runtime-overlaid text ([RemoteTexts]) by resource entry name.
 *  Falls back to [base] for everything else. */
internal class OverlayResources(private val base: Resources) :
    Resources(base.assets, base.displayMetrics, base.configuration) {

    /**
     * Unknown ids yield null instead of throwing, so lookups fall through to base.
     */
    private fun keyOf(id: Int): String? = runCatching { base.getResourceEntryName(id) }.getOrNull()

    private fun remote(id: Int): String? = keyOf(id)?.let { RemoteTexts.value(it) }

    override fun getString(id: Int): String = remote(id) ?: base.getString(id)

    /**
     * Remote text is formatted in the default locale; without it, base formats its own string.
     */
    override fun getString(
        id: Int,
        vararg formatArgs: Any?,
    ): String = remote(id)?.let { String.format(it, *formatArgs) } ?: base.getString(id, *formatArgs)

    override fun getText(id: Int): CharSequence = remote(id) ?: base.getText(id)

    override fun getText(
        id: Int,
        def: CharSequence?,
    ): CharSequence = remote(id) ?: base.getText(id, def)

    /**
     * Plurals, and string arrays below, never consult the overlay and always come from base.
     */
    override fun getQuantityString(
        id: Int,
        quantity: Int,
    ): String = base.getQuantityString(id, quantity)

    override fun getQuantityString(
        id: Int,
        quantity: Int,
        vararg formatArgs: Any?,
    ): String = base.getQuantityString(id, quantity, *formatArgs)

    override fun getStringArray(id: Int): Array<String> = base.getStringArray(id)
}
