package app.valrodex.core.location

/**
 * This app's definition of a GOOD GPS accuracy, in metres.
 *
 * Not a filter: it marks a band of accuracies counted as good rather than
 * merely usable; it does not reject any fix on its own.
 */
const val GPS_GOOD_ACCURACY_M: Double = 20.0
