package app.valrodex.app.ui.startup

/**
 * The four capabilities the startup stage reports on.
 */
enum class StartupStep { Location, Map, Bots, Ar }
