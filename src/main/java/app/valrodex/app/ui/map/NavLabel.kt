/*
 * Closed label variants for a navigation target: a route start or a named point.
 */
package app.valrodex.app.ui.map

/** Etykieta celu nawigacji. */
internal sealed interface NavLabel {
    data class RouteStart(val routeName: String) : NavLabel
    data class Point(val name: String) : NavLabel
}
