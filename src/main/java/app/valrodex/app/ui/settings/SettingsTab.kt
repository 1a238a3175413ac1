/*
 * Three settings tabs, each carrying a resource name as titleKey.
 */
package app.valrodex.app.ui.settings

enum class SettingsTab(
    val titleKey: String,
) {
    GENERAL("settings_general"),
    MAP("settings_tab_map"),
    DETAILS("settings_details"),
}
