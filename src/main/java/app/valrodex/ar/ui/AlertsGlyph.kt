package app.valrodex.ar.ui

/** What the collapsed tile draws; derived from the master switches. */
internal enum class AlertsGlyph { Sound, Vibration, Silenced }
