package app.valrodex.puck3d

/**
 * Rodzaj pucka.
 */
enum class PuckKind { OWN, NEARBY, LOBBY, NPC }
