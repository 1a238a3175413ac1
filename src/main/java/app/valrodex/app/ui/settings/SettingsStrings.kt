/*
 * Maps the settings enums (tabs, sections, actions and options) to Android string resource IDs for
 * the settings UI. Each function is a single `when` on its receiver. The nullable ones return null
 * where a piece of text does not exist, and callers must then leave that text out. Most of the
 * `when` blocks have no `else`, so a new enum constant will not compile until it gets a branch
 * here.
 */
package app.valrodex.app.ui.settings

import androidx.annotation.StringRes

import app.valrodex.app.R

/**
 * Tab titles resolve through R directly and never read the tab's titleKey string.
 */
@StringRes
internal fun SettingsTab.titleRes(): Int {
    return when (this) {
        SettingsTab.GENERAL -> R.string.settings_general
        SettingsTab.MAP -> R.string.settings_tab_map
        SettingsTab.DETAILS -> R.string.settings_details
    }
}

/**
 * Every section needs a title, so the result is non-null. A new section must be added here before
 * the code compiles.
 */
@StringRes
internal fun SettingsSection.titleRes(): Int {
    return when (this) {
        SettingsSection.ACCESS -> R.string.settings_section_access
        SettingsSection.LOOK -> R.string.settings_section_look
        SettingsSection.PERMISSIONS -> R.string.settings_section_permissions
        SettingsSection.THEME -> R.string.settings_section_theme
        SettingsSection.TIME -> R.string.settings_section_time
        SettingsSection.VISIBILITY -> R.string.settings_visibility_title
        SettingsSection.ABOUT -> R.string.settings_tab_about
        SettingsSection.DEVICE -> R.string.settings_section_device
    }
}

/**
 * The return type is nullable even though every current branch returns an ID, so callers still
 * have to handle null.
 */
@StringRes
internal fun SettingsSection.subtitleRes(): Int? {
    return when (this) {
        SettingsSection.ACCESS -> R.string.settings_entry_access_subtitle
        SettingsSection.LOOK -> R.string.settings_entry_look_subtitle
        SettingsSection.PERMISSIONS -> R.string.settings_entry_permissions_subtitle
        SettingsSection.THEME -> R.string.settings_entry_theme_subtitle
        SettingsSection.TIME -> R.string.settings_entry_time_subtitle
        SettingsSection.VISIBILITY -> R.string.settings_entry_visibility_subtitle
        SettingsSection.ABOUT -> R.string.settings_entry_updates_subtitle
        SettingsSection.DEVICE -> R.string.settings_entry_device_subtitle
    }
}

/**
 * ACCESS, TIME and DEVICE get null and show no hint. Because every section is listed, a new
 * section must choose a hint or null explicitly.
 */
@StringRes
internal fun SettingsSection.hintRes(): Int? {
    return when (this) {
        SettingsSection.ACCESS -> null
        SettingsSection.LOOK -> R.string.settings_appearance_hint
        SettingsSection.PERMISSIONS -> R.string.settings_privacy_hint
        SettingsSection.THEME -> R.string.settings_map_theme_hint
        SettingsSection.TIME -> null
        SettingsSection.VISIBILITY -> R.string.settings_visibility_hint
        SettingsSection.ABOUT -> R.string.settings_update_hint
        SettingsSection.DEVICE -> null
    }
}

/**
 * Only PERMISSIONS has a note. Because of the `else`, any section added later silently gets null
 * here instead of a compile error.
 */
@StringRes
internal fun SettingsSection.noteRes(): Int? {
    return when (this) {
        SettingsSection.PERMISSIONS -> R.string.settings_terms_note
        else -> null
    }
}

@StringRes
internal fun SettingsAction.titleRes(): Int {
    return when (this) {
        SettingsAction.CREATE_ACCOUNT -> R.string.guest_account_row_title
    }
}

/**
 * The return is nullable like the section subtitles, though the single action always returns an
 * ID.
 */
@StringRes
internal fun SettingsAction.subtitleRes(): Int? {
    return when (this) {
        SettingsAction.CREATE_ACCOUNT -> R.string.guest_account_row_subtitle
    }
}

/**
 * This `when` has no `else`, so each option must have its own title branch.
 */
@StringRes
internal fun SettingsOption.titleRes(): Int {
    return when (this) {
        SettingsOption.EMAIL -> R.string.common_email
        SettingsOption.ROLE -> R.string.settings_role
        SettingsOption.PASSWORD -> R.string.settings_change_password
        SettingsOption.LOGOUT -> R.string.common_logout
        SettingsOption.APP_THEME -> R.string.settings_theme
        SettingsOption.APP_LANGUAGE -> R.string.settings_language
        SettingsOption.SYSTEM_PERMISSIONS -> R.string.settings_system_permissions
        SettingsOption.MAP_THEME -> R.string.settings_map_theme
        SettingsOption.MAP_TIME_OF_DAY -> R.string.settings_time_of_day
        SettingsOption.SHOW_TO_OTHERS -> R.string.settings_visibility_toggle
        SettingsOption.APP_VERSION -> R.string.settings_about_version
        SettingsOption.UPDATE_CHECK -> R.string.settings_update_check
        SettingsOption.UPDATE_INSTALL -> R.string.settings_update_download
        SettingsOption.DEVICE_PHONE -> R.string.settings_device_phone
        SettingsOption.DEVICE_ANDROID -> R.string.settings_device_android
        SettingsOption.DEVICE_DENSITY -> R.string.settings_device_density
        SettingsOption.DEVICE_RESOLUTION -> R.string.settings_device_resolution
    }
}
