package app.valrodex.app.ui.account

internal enum class AccountStat {
    DISTANCE,

    ROUTES,

    FINDS,
}
