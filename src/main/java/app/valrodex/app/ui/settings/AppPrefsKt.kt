@file:JvmName("AppPrefsKt")

package app.valrodex.app.ui.settings

/** Flips the alerts panel expansion state. */
fun arAlertToggled(current: Boolean): Boolean = !current

/** The [stored] value when the result was delivered, null otherwise. */
fun arAlertsExpandedFromResult(delivered: Boolean, stored: Boolean?): Boolean? = if (delivered) stored else null

// Same rule as `arAlertsExpandedFromResult`, for the ar sound/vibration preferences.
fun arSignalPrefsFromResult(delivered: Boolean, stored: Boolean?): Boolean? =
    if (delivered) stored else null

// Same rule as `arAlertsExpandedFromResult`, for the minimap expansion state.
fun miniMapExpandedFromResult(delivered: Boolean, stored: Boolean?): Boolean? = if (delivered) stored else null
