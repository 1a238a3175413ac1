/*
 * Lists the three UI themes, each with a string id and a dark flag.
 */
package app.valrodex.app.ui.theme

enum class UiTheme(val id: String, val isDark: Boolean) {
    DAY("light", false),
    DUSK("dusk", true),
    NIGHT("dark", true),
}
