package app.valrodex.puck3d

/**
 * Input descriptor for an ephemeral puck: identity and render details.
 */
data class PuckSpec(
  val key: String,
  val kind: PuckKind,
  val lng: Double,
  val lat: Double,
  val heading: Float? = null,
  /** Optional model id override; empty means none. */
  val modelKey: String = "",
  /** True when the puck is actively walking. */
  val walking: Boolean = false,
  /**
   * Initial value of the puck's [PuckSlot.followCamera] bit, i.e. whether
   * the camera continuously follows this puck. Defaults to false.
   */
  val followCamera: Boolean = false,
)
