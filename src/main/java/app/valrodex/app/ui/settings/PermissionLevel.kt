package app.valrodex.app.ui.settings

/** Per-row permission severity. */
enum class PermissionLevel { OK, WARNING, MISSING }
