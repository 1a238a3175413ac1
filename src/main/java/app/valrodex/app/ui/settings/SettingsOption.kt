/*
 * Lists every selectable Settings row, pairing each with its section and a string key for its
 * title. A row's tab is not stored; it is read through its section, so moving a row to another
 * section also moves it to that section's tab.
 */
package app.valrodex.app.ui.settings

/**
 * One row a user can choose in the Settings screen, grouped by its owning [section].
 */
enum class SettingsOption(val section: SettingsSection, val titleKey: String) {
    /**
     * These four rows sit in ACCESS, the only section with requiresAccount set, so
     * visibleFor(true) on their section returns false for guests.
     */
    EMAIL(SettingsSection.ACCESS, "common_email"),
    ROLE(SettingsSection.ACCESS, "settings_role"),
    PASSWORD(SettingsSection.ACCESS, "settings_change_password"),
    LOGOUT(SettingsSection.ACCESS, "common_logout"),

    APP_THEME(SettingsSection.LOOK, "settings_theme"),
    APP_LANGUAGE(SettingsSection.LOOK, "settings_language"),

    SYSTEM_PERMISSIONS(SettingsSection.PERMISSIONS, "settings_system_permissions"),

    MAP_THEME(SettingsSection.THEME, "settings_map_theme"),

    MAP_TIME_OF_DAY(SettingsSection.TIME, "settings_time_of_day"),

    SHOW_TO_OTHERS(SettingsSection.VISIBILITY, "settings_visibility_toggle"),

    APP_VERSION(SettingsSection.ABOUT, "settings_about_version"),
    UPDATE_CHECK(SettingsSection.ABOUT, "settings_update_check"),
    UPDATE_INSTALL(SettingsSection.ABOUT, "settings_update_download"),
    DEVICE_PHONE(SettingsSection.DEVICE, "settings_device_phone"),
    DEVICE_ANDROID(SettingsSection.DEVICE, "settings_device_android"),
    DEVICE_DENSITY(SettingsSection.DEVICE, "settings_device_density"),
    DEVICE_RESOLUTION(SettingsSection.DEVICE, "settings_device_resolution"),
    /**
     * The semicolon closes the entry list so that members such as tab can follow.
     */
    ;

    // Derived from the owning section.
    val tab: SettingsTab
        get() = section.tab
}
