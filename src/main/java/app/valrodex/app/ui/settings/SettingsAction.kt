package app.valrodex.app.ui.settings

/**
 * Item de cuenta (acción) que el menú muestra con su propia fila: en modo
 * invitado aparece "Crea una cuenta" en su pestaña. Va en la misma lista que el
 * resto, pero no es una opción de configuración ni una sección.
 */
enum class SettingsAction(
    val tab: SettingsTab,
    /** Ref de Strings del nombre y su segunda línea de la fila. */
    val titleKey: String,
    val subtitleKey: String? = null,
) {
    /**
     * Guests get every action, but menuGroups keeps only the first one per tab, so a second
     * GENERAL action would never be shown.
     */
    CREATE_ACCOUNT(
        tab = SettingsTab.GENERAL,
        titleKey = "guest_account_row_title",
        subtitleKey = "guest_account_row_subtitle",
    ),
}
