package app.valrodex.app.ui.settings

/**
 * Groupings shown on the Settings screen. Each section belongs to one [SettingsTab] and carries
 * the string keys for its title, subtitle and optional hint and note.
 */
enum class SettingsSection(
    val titleKey: String,
    val tab: SettingsTab,
    val subtitleKey: String? = null,
    val hintKey: String? = null,
    val noteKey: String? = null,
    /** Whether a section is entirely inapplicable to a guest, so it is hidden for guests. */
    val requiresAccount: Boolean = false,
) {
    // GENERAL tab: the user's access plus the app-wide look, language, and permissions shortcut.

    ACCESS(
        titleKey = "settings_section_access",
        tab = SettingsTab.GENERAL,
        subtitleKey = "settings_entry_access_subtitle",
        requiresAccount = true,
    ),

    /**
     * Only ACCESS sets requiresAccount, so for a guest visibleFor hides ACCESS and keeps this and
     * every later section.
     */
    LOOK(
        titleKey = "settings_section_look",
        tab = SettingsTab.GENERAL,
        subtitleKey = "settings_entry_look_subtitle",
        hintKey = "settings_appearance_hint",
    ),

    /**
     * PERMISSIONS is the only section that sets noteKey.
     */
    PERMISSIONS(
        titleKey = "settings_section_permissions",
        tab = SettingsTab.GENERAL,
        subtitleKey = "settings_entry_permissions_subtitle",
        hintKey = "settings_privacy_hint",
        noteKey = "settings_terms_note",
    ),

    // MAP tab: everything that is specifically about what the map shows.

    THEME(
        titleKey = "settings_section_theme",
        tab = SettingsTab.MAP,
        subtitleKey = "settings_entry_theme_subtitle",
        hintKey = "settings_map_theme_hint",
    ),

    /**
     * TIME sets no hintKey, so it has no hint text.
     */
    TIME(
        titleKey = "settings_section_time",
        tab = SettingsTab.MAP,
        subtitleKey = "settings_entry_time_subtitle",
    ),

    VISIBILITY(
        titleKey = "settings_visibility_title",
        tab = SettingsTab.MAP,
        subtitleKey = "settings_entry_visibility_subtitle",
        hintKey = "settings_visibility_hint",
    ),

    // DETAILS tab: app and device information.

    ABOUT(
        titleKey = "settings_tab_about",
        tab = SettingsTab.DETAILS,
        subtitleKey = "settings_entry_updates_subtitle",
        hintKey = "settings_update_hint",
    ),

    DEVICE(
        titleKey = "settings_section_device",
        tab = SettingsTab.DETAILS,
        subtitleKey = "settings_entry_device_subtitle",
    ),
    /**
     * visibleFor returns false only when isGuest and requiresAccount are both true. A signed-in
     * user sees every section.
     */
    ;

    /**
     * Whether this section should show up at all for the current (possibly guest) account.
     */
    fun visibleFor(isGuest: Boolean): Boolean = !isGuest || !requiresAccount
}
