package app.valrodex.app.ui.settings

/**
 * Catálogo puro de ajustes: qué pestañas, secciones y opciones existen y cómo se
 * relacionan. No depende de Android ni de Compose.
 *
 * La relación pestaña → secciones se define UNA vez y el resto se deriva, para que
 * no pueda contradecirse:
 *  - [sectionsOf] recorre las secciones de la pestaña.
 *  - [optionsOf] recorre las opciones de la sección.
 *  - [tabOf] sube de una opción a su pestaña.
 */
object SettingsCatalog {

    /** Pestañas en el orden en que se muestran. Son el ancla de la relación. */
    fun getTabs(): List<SettingsTab> = SettingsTab.entries

    /** Secciones en su orden; cada una pende de una pestaña. */
    fun getSections(): List<SettingsSection> = SettingsSection.entries

    /** Opciones individuales; cada una está en una sección. */
    fun getOptions(): List<SettingsOption> = SettingsOption.entries

    /**
     * Las secciones de una pestaña, en orden. Deriva de la metadata de la sección,
     * así una sección nunca aparece en la pestaña equivocada.
     */
    fun sectionsOf(tab: SettingsTab): List<SettingsSection> =
        getSections().filter { it.tab == tab }

    /** Las opciones de una sección, en orden. */
    fun optionsOf(section: SettingsSection): List<SettingsOption> =
        getOptions().filter { it.section == section }

    /** Todas las opciones de una pestaña, en orden. */
    fun optionsOf(tab: SettingsTab): List<SettingsOption> =
        getOptions().filter { it.tab == tab }

    /** La pestaña a la que pertenece una opción, a través de su sección. */
    fun tabOf(option: SettingsOption): SettingsTab = option.section.tab

    /** Mapa opción → pestaña. */
    fun optionTabs(): Map<SettingsOption, SettingsTab> =
        getOptions().associateWith { it.tab }

    /** Secciones visibles según si el cliente es invitado. */
    fun sectionsFor(isGuest: Boolean): List<SettingsSection> =
        getSections().filter { it.visibleFor(isGuest) }

    /** Ítems de cuenta visibles según el cliente (invitado → "Crea una cuenta"). */
    fun actionsFor(isGuest: Boolean): List<SettingsAction> =
        if (isGuest) SettingsAction.entries.toList() else emptyList()

    /** Opciones visibles según el cliente, derivadas de sus secciones. */
    fun optionsFor(isGuest: Boolean): List<SettingsOption> =
        getOptions().filter { it.section.visibleFor(isGuest) }

    /**
     * Los grupos del menú: por cada pestaña, sus secciones visibles como filas y
     * su ítem de acción, si lo hay. Se omiten las pestañas sin filas ni acción.
     */
    fun menuGroups(isGuest: Boolean = false): List<SettingsMenuGroup> =
        getTabs().map { tab ->
            SettingsMenuGroup(
                tab = tab,
                entries = sectionsOf(tab).filter { it.visibleFor(isGuest) },
                action = actionsFor(isGuest).firstOrNull { it.tab == tab },
            )
        }.filter { it.entries.isNotEmpty() || it.action != null }

    /** Todas las entradas del menú en orden de pestaña. */
    fun menuEntries(isGuest: Boolean = false): List<SettingsSection> =
        menuGroups(isGuest).flatMap { it.entries }

    /** La sección con ese nombre, o null. */
    fun sectionByName(name: String): SettingsSection? =
        getSections().firstOrNull { it.name == name }

    /** Las opciones de una entrada (plano), en el orden del catálogo. */
    fun optionsOfEntry(entry: SettingsSection): List<SettingsOption> =
        optionsOf(entry)
}
