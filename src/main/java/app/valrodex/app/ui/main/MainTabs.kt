package app.valrodex.app.ui.main

/**
 * Navigation routes of the main section.
 */
object MainTabs {
    const val Graph = "main"
    const val Routes = "main/routes"
    const val Coop = "main/coop"
    /**
     * The hub route differs from AccountGraph yet shares its main/account prefix, so the graph and
     * its screen keep distinct routes.
     */
    const val Account = "main/account/hub"

    // Routes under the account graph.
    const val AccountGraph = "main/account"
    const val Character = "main/account/character"
    const val Settings = "main/account/settings"
    const val Backpack = "main/account/backpack"
    const val Journal = "main/account/journal"
    const val Notifications = "main/account/notifications"
    const val AccountDistance = "main/account/distance"
    const val AccountBadges = "main/account/badges"
    const val AccountRoutes = "main/account/routes"
    const val AccountFinds = "main/account/finds"
    const val CrashReports = "main/account/crash-reports"
    const val Bots = "main/account/bots"
    const val Packs = "main/account/packs"

    /**
     * Map sits outside the account prefix even though it is declared after those routes.
     */
    const val Map = "main/map"
}
