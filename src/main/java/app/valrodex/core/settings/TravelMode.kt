/*
 * Travel speeds per mode, with a unit conversion and a parsing fallback for stored names.
 */
package app.valrodex.core.settings

/** How the user gets around. */
enum class TravelMode(val kmPerHour: Double) {
    FOOT(5.0),
    BIKE(15.0),
    SCOOTER(12.0);

    val metersPerSecond: Double get() = kmPerHour / 3.6
    val ridesVehicle: Boolean get() = this != FOOT

    companion object {
        /**
         * Null or unknown names give FOOT.
         */
        fun fromStorage(raw: String?): TravelMode =
            entries.firstOrNull { it.name == raw } ?: FOOT
    }
}
