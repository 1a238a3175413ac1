package app.valrodex.app.ui.exit

/** Acción al intentar salir. */
enum class ExitAction {
    /** Invitado: preguntar antes de salir. */
    ASK_GUEST,

    /** Cerrar sin diálogo. */
    CLOSE,
}
