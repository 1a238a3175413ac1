package app.valrodex.ar.ui

import kotlin.math.roundToInt

/**
 * Funkcje zamieniające surowe dane (dokładność, uprawnienia, stan VPS) na chipy jakości.
 */

/** Największa dokładność GPS (w metrach), przy której fix uznajemy za dobry. */
private const val GPS_GOOD_ACCURACY_M = 20.0

/**
 * Chip GPS.
 *
 * @param accuracyMeters dokładność lub `null`, gdy GPS włączony, ale fixa jeszcze nie ustalił
 * @param permissionGranted uprawnienie do lokalizacji
 * @param locationEnabled usługa lokalizacji w systemie
 */
fun arGpsChip(
    accuracyMeters: Double?,
    permissionGranted: Boolean,
    locationEnabled: Boolean,
): ArQualityChip =
    when {
        // Order matters: missing permission outranks a disabled location service, so with both
        // problems the chip shows NoAccess.
        !permissionGranted -> ArQualityChip(ArQualityLevel.BLOCKED, ArQualityValue.NoAccess)
        !locationEnabled -> ArQualityChip(ArQualityLevel.BLOCKED, ArQualityValue.Off)
        // Null, NaN, infinite and non-positive accuracy all count as no fix, and are caught before
        // roundToInt, which throws on NaN.
        accuracyMeters == null || accuracyMeters.isInfinite() ||
            accuracyMeters.isNaN() || accuracyMeters <= 0.0
        -> ArQualityChip(ArQualityLevel.NEUTRAL, ArQualityValue.Searching)

        // The limit is inclusive: 20.0 m is GOOD, while 20.4 m is WEAK yet still shows ±20 m after
        // rounding.
        accuracyMeters <= GPS_GOOD_ACCURACY_M -> {
            ArQualityChip(
                ArQualityLevel.GOOD,
                ArQualityValue.Meters(accuracyMeters.roundToInt()),
            )
        }

        else -> ArQualityChip(ArQualityLevel.WEAK, ArQualityValue.Meters(accuracyMeters.roundToInt()))
    }

/**
 * Chip usługi VPS.
 *
 * Wyraźna odpowiedź „nie ma tu” ([ArQualityValue.None]) i brak odpowiedzi ([ArQualityValue.NoAnswer])
 * to osobne stany i nie wolno ich mylić.
 */
fun arVpsChip(state: ArVpsState): ArQualityChip =
    when (state) {
        ArVpsState.AVAILABLE -> ArQualityChip(ArQualityLevel.GOOD, ArQualityValue.Available)
        // UNAVAILABLE and ERROR share WEAK but differ in value, so the text tells a final "no
        // model" from a failed check.
        ArVpsState.UNAVAILABLE -> ArQualityChip(ArQualityLevel.WEAK, ArQualityValue.None)
        ArVpsState.ERROR -> ArQualityChip(ArQualityLevel.WEAK, ArQualityValue.NoAnswer)
        // Scanning stays hidden by ArQualityVisibility until the grace period has passed.
        ArVpsState.UNCHECKED -> ArQualityChip(ArQualityLevel.NEUTRAL, ArQualityValue.Scanning)
    }

/**
 * Chip kierunku (kompasu).
 *
 * @param headingDeg kierunek, lub `null`, dopóki czujnik nic nie powiedział
 * @param accuracyDeg błąd ±(stopnie), lub `null`, gdy czujnik nie zna skali błędu
 */
fun arHeadingChip(
    headingDeg: Double?,
    accuracyDeg: Double?,
): ArQualityChip =
    when {
        // Without a usable heading, accuracy is not inspected at all.
        headingDeg == null || headingDeg.isInfinite() || headingDeg.isNaN() ->
            ArQualityChip(ArQualityLevel.NEUTRAL, ArQualityValue.None)

        // A valid heading with missing or non-positive accuracy gives Uncertain, never a number.
        accuracyDeg == null || accuracyDeg.isInfinite() || accuracyDeg.isNaN() || accuracyDeg <= 0.0 ->
            ArQualityChip(ArQualityLevel.NEUTRAL, ArQualityValue.Uncertain)

        // Inclusive: 15.0° is GOOD; 15.3° is WEAK yet shows ±15°.
        accuracyDeg <= ArQualityRules.HEADING_GOOD_ACCURACY_DEG -> {
            ArQualityChip(
                ArQualityLevel.GOOD,
                ArQualityValue.Degrees(accuracyDeg.roundToInt()),
            )
        }

        else -> {
            ArQualityChip(
                ArQualityLevel.WEAK,
                ArQualityValue.Degrees(accuracyDeg.roundToInt()),
            )
        }
    }

/** Czy chip w ogóle powinien wejść? Patrz [ArQualityVisibility]. */
fun ArQualityChip.isVisible(scanningGracePassed: Boolean = false): Boolean =
    ArQualityVisibility.isVisible(this, scanningGracePassed)
