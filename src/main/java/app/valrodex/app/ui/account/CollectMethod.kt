package app.valrodex.app.ui.account

/** Metoda, którą punkt zdobyto. */
enum class CollectMethod { GPS, PUZZLE, AR }
