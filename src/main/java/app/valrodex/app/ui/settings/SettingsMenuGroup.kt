package app.valrodex.app.ui.settings

/**
 * Un grupo del menú de ajustes: una pestaña con todas sus ENTRADAS
 * (secciones) como filas planas. [action] es su ítem de acción de cuenta,
 * que el menú pinta como una fila más y nunca como pestaña.
 */
data class SettingsMenuGroup(
    val tab: SettingsTab,
    val entries: List<SettingsSection>,
    val action: SettingsAction? = null,
)
