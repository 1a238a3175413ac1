/*
 * Maps tracking modes to lowercase wire strings and parses them case-insensitively, with null for
 * unknown input. It also picks the speed cap: foot gets the walking limit and the other modes get
 * the general one.
 */
package app.valrodex.core.location.track

enum class TrackMode(val wire: String) {
  FOOT("foot"),
  BIKE("bike"),
  SCOOTER("scooter"),
  ;

  val counts: Boolean
    get() = this == FOOT || this == BIKE || this == SCOOTER

  val maxSpeedMps: Double
    get() = if (this == FOOT) TrackRates.MAX_FOOT_SPEED_MPS else TrackRates.MAX_SPEED_MPS

  companion object {
    fun fromWire(raw: String?): TrackMode? =
      when (raw?.lowercase()) {
        "foot" -> FOOT
        "bike" -> BIKE
        "scooter" -> SCOOTER
        else -> null
      }
  }
}
