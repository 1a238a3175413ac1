package app.valrodex.app.ui.exit

/** Textos (i18n) del diálogo de salida para el invitado. */
data class ExitDialogContent(
    val titleRes: Int,
    val bodyRes: Int,
    val stayRes: Int,
    val leaveRes: Int,
    val createAccountRes: Int,
)
