package app.valrodex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icono de cada sección (cada fila lleva un icono identificativo). Aquí porque
 * [SettingsSection] vive en el catálogo, que no depende de Compose.
 */
fun SettingsSection.icon(): ImageVector = when (this) {
    // This when has no else branch, so a new SettingsSection entry will not compile until it is
    // given its row icon here.
    SettingsSection.ACCESS -> Icons.Filled.Key
    SettingsSection.LOOK -> Icons.Filled.Palette
    SettingsSection.PERMISSIONS -> Icons.Filled.Security
    SettingsSection.THEME -> Icons.Filled.DarkMode
    SettingsSection.TIME -> Icons.Filled.WbTwilight
    SettingsSection.VISIBILITY -> Icons.Filled.Visibility
    SettingsSection.ABOUT -> Icons.Filled.Info
    SettingsSection.DEVICE -> Icons.Filled.Smartphone
}

/** Icono de una fila de acción de cuenta. */
fun SettingsAction.icon(): ImageVector = when (this) {
    // No else branch here either, so every new SettingsAction needs an icon here before the code
    // compiles.
    SettingsAction.CREATE_ACCOUNT -> Icons.Filled.AccountCircle
}
