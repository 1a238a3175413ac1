package app.valrodex.app.ui.settings

/** Inputs for the in-place password change section. */
internal data class PasswordForm(
    val current: String,
    val onCurrentChange: (String) -> Unit,
    val new: String,
    val onNewChange: (String) -> Unit,
    val confirmation: String,
    val onConfirmationChange: (String) -> Unit,
    val error: String?,
    val message: String?,
    val busy: Boolean,
    val onSubmit: () -> Unit,
)
