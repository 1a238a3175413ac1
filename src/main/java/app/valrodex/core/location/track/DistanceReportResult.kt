/*
 * Names four possible outcomes of reporting a distance.
 */
package app.valrodex.core.location.track

enum class DistanceReportResult { ACCEPTED, DUPLICATE, IMPLAUSIBLE, RETRY }
