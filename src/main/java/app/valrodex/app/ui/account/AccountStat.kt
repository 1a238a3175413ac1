/*
 * Names the three account statistics: distance, routes and finds.
 */
package app.valrodex.app.ui.account

enum class AccountStat {
    DISTANCE,

    ROUTES,

    FINDS,
}
