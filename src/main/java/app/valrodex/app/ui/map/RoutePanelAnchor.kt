package app.valrodex.app.ui.map

/**
 * The two rest points of the route panel: **Peek** and **Half**.
 */
enum class RoutePanelAnchor { Peek, Half }
