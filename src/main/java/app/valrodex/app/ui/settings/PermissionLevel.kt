package app.valrodex.app.ui.settings

/** Per-row permission severity. */
internal enum class PermissionLevel { OK, WARNING, MISSING }
