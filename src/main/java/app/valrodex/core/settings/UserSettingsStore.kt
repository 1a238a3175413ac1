/*
 * Keeps user preferences in encrypted SharedPreferences and mirrors them in a StateFlow of
 * UserSettings. The flow is seeded once from disk by read() at construction. After that, each
 * setter writes its key and then updates the matching field of the in-memory copy, so storage is
 * never re-read. The radius is clamped to 1..50 on write and on load.
 */
package app.valrodex.core.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Encrypted user preferences: the "nearby routes" toggle and its radius, the
 * travel mode, position sharing, and the onboarding / map-tour completion flags.
 */
class UserSettingsStore(context: Context) {

    /**
     * Keys use AES-256-SIV, which is deterministic so lookups by name still work, and values use
     * AES-256-GCM under a master key built from the application context.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        PREFS_NAME,
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Declared after prefs because read() uses it, and property initializers run in declaration
     * order.
     */
    private val mutable = MutableStateFlow(read())
    val settings: StateFlow<UserSettings> = mutable.asStateFlow()
    fun current(): UserSettings = mutable.value

    fun setNearbyRoutesEnabled(enabled: Boolean) {
        // apply() updates memory at once and writes to disk in the background, so the flow update
        // after it does not wait on I/O.
        prefs.edit().putBoolean(KEY_NEARBY_ENABLED, enabled).apply()
        mutable.update { it.copy(nearbyRoutesEnabled = enabled) }
    }

    fun setNearbyRadiusKm(km: Int) {
        // For example, 80 becomes 50 and 0 becomes 1; storage and flow both get the clamped value,
        // not the argument.
        val clamped = km.coerceIn(MIN_RADIUS_KM, MAX_RADIUS_KM)
        prefs.edit().putInt(KEY_NEARBY_RADIUS_KM, clamped).apply()
        mutable.update { it.copy(nearbyRadiusKm = clamped) }
    }

    fun setTravelMode(mode: TravelMode) {
        prefs.edit().putString(KEY_TRAVEL_MODE, mode.name).apply()
        mutable.update { it.copy(travelMode = mode) }
    }

    fun setOnboardingCompleted(completed: Boolean) {
        prefs.edit().putBoolean(KEY_ONBOARDING_DONE, completed).apply()
        mutable.update { it.copy(onboardingCompleted = completed) }
    }

    fun setMapTourCompleted(completed: Boolean) {
        prefs.edit().putBoolean(KEY_MAP_TOUR_DONE, completed).apply()
        mutable.update { it.copy(mapTourCompleted = completed) }
    }

    /** Live-position sharing. */
    fun setSharePosition(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHARE_POSITION, enabled).apply()
        mutable.update { it.copy(sharePosition = enabled) }
    }

    /**
     * These fallbacks match the UserSettings defaults, so a fresh install yields the same values
     * as UserSettings().
     */
    private fun read() = UserSettings(
        nearbyRoutesEnabled = prefs.getBoolean(KEY_NEARBY_ENABLED, true),
        nearbyRadiusKm = prefs.getInt(KEY_NEARBY_RADIUS_KM, DEFAULT_RADIUS_KM)
            .coerceIn(MIN_RADIUS_KM, MAX_RADIUS_KM),
        travelMode = TravelMode.fromStorage(prefs.getString(KEY_TRAVEL_MODE, TravelMode.FOOT.name)),
        onboardingCompleted = prefs.getBoolean(KEY_ONBOARDING_DONE, false),
        mapTourCompleted = prefs.getBoolean(KEY_MAP_TOUR_DONE, false),
        sharePosition = prefs.getBoolean(KEY_SHARE_POSITION, false),
    )

    companion object {
        private const val PREFS_NAME = "valrodex_user_settings"
        private const val KEY_NEARBY_ENABLED = "nearby_routes_enabled"
        private const val KEY_NEARBY_RADIUS_KM = "nearby_radius_km"
        private const val KEY_TRAVEL_MODE = "travel_mode"
        private const val KEY_ONBOARDING_DONE = "onboarding_completed"
        private const val KEY_MAP_TOUR_DONE = "map_tour_completed"
        private const val KEY_SHARE_POSITION = "share_position"

        const val DEFAULT_RADIUS_KM = 5
        const val MIN_RADIUS_KM = 1
        const val MAX_RADIUS_KM = 50
        // Every preset lies within MIN_RADIUS_KM..MAX_RADIUS_KM, so clamping leaves each one
        // unchanged.
        val RADIUS_PRESETS_KM = listOf(1, 3, 5, 10, 25)
    }
}
