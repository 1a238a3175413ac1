package app.valrodex.puck3d

/** A 3D model identified by [id], holding its parsed [scene]. */
class PuckModel(val id: String, val scene: PuckScene)
