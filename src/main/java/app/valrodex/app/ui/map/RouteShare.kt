package app.valrodex.app.ui.map

/** The generated share URL for a route. */
fun routeShareUrl(routeId: String): String = "$ROUTE_SHARE_BASE_URL/$routeId"

/** Base of a generated route share URL: `<this>/<routeId>`. */
const val ROUTE_SHARE_BASE_URL: String = "https://routes.example/r"
