package app.valrodex.ar.proximity

/** Który dźwięk idzie do którego samplu. */
enum class ArProximitySound { FIND, ROUTE_START, ROUTE_STOP }
