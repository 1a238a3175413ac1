package app.valrodex.app.ui.map.npc

/** Rzutuje lat/lng na współrzędne ekranu. */
fun interface NpcProjector {
    /**
     * A fun interface, so any lambda taking lat and lng can serve as the projector.
     */
    fun project(lat: Double, lng: Double): DoubleArray
}
