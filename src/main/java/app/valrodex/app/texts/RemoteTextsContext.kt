package app.valrodex.app.texts

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources

/** A context whose resources consult the server texts first ([OverlayResources]). */
class RemoteTextsContext(base: Context) : ContextWrapper(base) {
    private val overlay: Resources by lazy { OverlayResources(base.resources) }

    override fun getResources(): Resources = overlay
}
