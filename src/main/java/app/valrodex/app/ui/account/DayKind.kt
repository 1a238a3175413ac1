package app.valrodex.app.ui.account

/** Etykieta dnia: Dzisiaj / Wczoraj / wcześniej. */
enum class DayKind { TODAY, YESTERDAY, EARLIER }
