package app.valrodex.ar

import com.google.ar.core.Frame
import com.google.ar.core.Session

/**
 * Holds the current ARCore frame and session.
 */
internal class ArFrameHolder {
    /**
     * Both start null, so readers must handle either one being absent.
     */
    var frame: Frame? = null
    var session: Session? = null
}
