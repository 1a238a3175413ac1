package app.valrodex.core.location.track

/**
 * Shared tracking thresholds.
 */
object TrackRates {
  /** Faster than this we treat the wearer as in a vehicle. */
  const val VEHICLE_ENTER_MPS = 12.0

  /**
   * Evidence window and motion limits for leaving a vehicle.
   */
  const val EXIT_EVIDENCE_WINDOW_MS = 30_000L
  const val EXIT_MAX_SPEED_FOOT_MPS = 3.0
  const val EXIT_MAX_SPEED_BIKE_MPS = 8.0
  /**
   * Even at the 3.5 steps/s ceiling, 5 steps take about 1.4 s, well inside the 30 s window.
   */
  const val EXIT_MIN_STEPS = 5
  /** Min Activity Recognition confidence to LEAVE a vehicle. */
  const val ACTIVITY_MIN_CONFIDENCE = 75

  /** Freeze fixes worse than this. */
  const val MAX_ACCURACY_M = 35.0

  /** Treat "no accuracy" as this so an accuracy-less fix is frozen, not allowed. */
  const val UNKNOWN_ACCURACY_M = 35.0

  /** Generous cap accommodating foot AND vehicle modes. */
  const val MAX_SPEED_MPS = 12.0

  /** Tighter cap for a walking cohort. */
  const val MAX_FOOT_SPEED_MPS = 3.0

  /** Trim the rolling fix window to this. */
  const val POSITION_WINDOW_MS = 10_000L

  /** Drop fixes older than this. */
  const val MAX_FIX_AGE_MS = 10_000L

  /** Refuse span-based speed across gaps longer than this. */
  const val MAX_FIX_GAP_MS = 10_000L

  const val WALK_VIOLATION_HOLD_MS = 15_000L

  /**
   * Same value as MAX_FOOT_SPEED_MPS; they are separate constants and must be changed together.
   */
  const val WALK_VIOLATION_MPS = 3.0

  /** Physiological cadence ceiling. */
  const val MAX_CADENCE_STEPS_PER_S = 3.5

  /**
   * At the 3.5 steps/s ceiling this stride gives about 2.5 m/s, under the 3 m/s foot cap.
   */
  const val FOOT_STRIDE_M = 0.72

  /** Plausible (and calibrated) stride bounds. */
  const val STRIDE_MIN_M = 0.45
  /**
   * 3.5 steps/s at this stride is 4.2 m/s, above the foot cap.
   */
  const val STRIDE_MAX_M = 1.2

  /** Stride calibration parameters. */
  const val STRIDE_CALIBRATION_ALPHA = 0.10
  /**
   * 20 steps at the default stride cover about 14.4 m, above the 10 m GPS minimum.
   */
  const val STRIDE_CALIBRATION_MIN_STEPS = 20
  const val STRIDE_CALIBRATION_MIN_GPS_M = 10.0
  const val STRIDE_CALIBRATION_WINDOW_MS = 20_000L

  /** GPS slack around the projected-arc evidence circle. */
  const val ACCURACY_SLACK_FACTOR = 0.5

  /** Network-position σ floor. */
  const val NET_MIN_SIGMA = 1.0

  /** Step/span correlation window on the client. */
  const val STEP_MISMATCH_WINDOW_MS = 30_000L

  /** Ignore tiny/noisy span deltas. */
  const val STEP_MISMATCH_MIN_M = 50.0

  const val REPORT_MAX_METERS = 5000
  const val REPORT_MAX_ATTEMPTS = 5

  /**
   * Matches EXIT_EVIDENCE_WINDOW_MS; both are 30 s.
   */
  const val FREEZE_MIN_HOLD_MS = 30_000L
  const val REPORT_EVERY_MS = 60_000L
  const val REPORT_EVERY_M = 250.0

  /** Minimum time between fixes. */
  const val MIN_FIX_DT_MS = 500L

  /** Bound the in-memory report queue if uploads stall. */
  const val REPORT_QUEUE_MAX = 32

  /** Smoothing factor for the speed estimate. */
  const val SPEED_EMA = 0.4
}
