/*
 * Checks every string and plural resource of the app's R class against the real resources, under
 * Robolectric. The string test reads the R.string fields by reflection. It first requires every
 * key of args to name an existing field. It then formats each id with sample values for each call
 * pattern the callers use. The names of all failing ids are collected into one list, so a single
 * run reports every bad text at once. The plural test resolves each plural at two counts and
 * requires the count to appear in the text.
 */
package app.valrodex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StringsTest {
    /**
     * Resources of the test application context; every lookup in both tests goes through them.
     */
    private val res = ApplicationProvider.getApplicationContext<Application>().resources

    /**
     * The arguments the callers pass, per id (s: a String, d: an Int; "|" separates the calls that
     * pass different ones). Every other string is shown without arguments.
     */
    private val args: Map<String, String> = mapOf(
        "settings_android_version" to "sd", "settings_app_version" to "sd", "settings_update_found" to "s",
        "settings_update_none" to "s|sd", "settings_update_busy" to "s", "settings_update_download" to "sd",
        "settings_install_update_busy_progress" to "d", "settings_delete_account_confirm" to "s",
        "settings_permissions_issues" to "d", "settings_device_density_value" to "d",
        "settings_device_resolution_value" to "dd", "integrity_warn_body" to "dd",
        "guest_upgraded_body" to "s", "onboarding_page_indicator" to "dd", "character_topbar_step" to "s",
        "character_step_indicator" to "dd", "character_sheet_location_gender" to "s",
        "character_error_saved_locally_sync" to "s", "account_notifications_unread" to "d",
        "account_badges_summary" to "dd", "badge_earned_on" to "s", "account_pending_sync" to "d",
        "packs_downloaded" to "d", "packs_files_progress" to "dd", "packs_installed" to "d",
        "packs_ready_offline" to "d", "packs_update_available" to "d", "packs_version_size" to "ds",
        "bot_route_length_km" to "s", "bot_route_length_m" to "d", "route_browse_stops" to "d",
        "route_current_stop" to "d", "route_current_stop_of" to "dd", "route_fallback_subtitle" to "s",
        "route_in_progress_stop" to "d", "route_in_progress_stop_of" to "dd", "route_meta_minutes" to "ds",
        "route_meta_stops" to "d", "route_run_progress" to "sd", "route_run_progress_of" to "sdd",
        "route_share_message" to "ss", "stop_counter" to "dd", "point_collected_suffix" to "s",
        "point_kind_with_type" to "ss", "tour_active_chip" to "sdd", "tour_active_chip_short" to "s",
        "tour_progress_stops" to "dd", "tour_notification_title" to "s", "notif_live_title_plain" to "s",
        "notif_live_app_title" to "s", "tour_notification_near_stop" to "dd",
        "tour_notification_progress" to "dd", "notif_live_app_text" to "dd",
        "map_error_approach_offline" to "s", "map_error_start_stop_failed" to "s",
        "map_notice_collected" to "s", "map_gps_indicator_a11y" to "s",
        "map_gps_indicator_a11y_action" to "ss", "map_gps_indicator_accuracy" to "d",
        "map_nav_label_route_start" to "s", "map_approach_to_target" to "s", "arcam_distance_away" to "s",
        "arcam_hint_route" to "s", "ar_quality_degrees" to "d", "coop_notice_created" to "s",
        "coop_notice_joined" to "s", "coop_notice_already_member" to "s", "coop_notice_host_handed" to "s",
        "integrity_lock_countdown" to "s", "integrity_lock_strikes" to "dd",
        "login_oauth_provider_button" to "s", "account_backpack_overflow" to "d",
        "account_backpack_slot_count" to "dd", "bots_distance_km" to "s", "bots_distance_m" to "d",
        "routes_duration_minutes" to "d", "routes_duration_hours" to "d",
        "routes_duration_hours_minutes" to "dd", "routes_away" to "s", "routes_radius_km" to "d",
        "coop_members_count" to "dd"
    )

    @Test
    fun everyStringOfRHasATextThatFormatsWithTheArgumentsItsCallersPass() {
        // A key that names no R.string field would otherwise go unnoticed, because the loop below
        // only looks up args for fields that exist.
        assertTrue(R.string::class.java.fields.map { it.name }.containsAll(args.keys))
        // Each field holds a static int id, read with getInt(null). runCatching turns a thrown
        // format error into false, so one broken text does not stop the rest being checked.
        val bad = R.string::class.java.fields.filterNot { field ->
            runCatching { formats(field.name, field.getInt(null)) }.getOrDefault(false)
        }
        // Comparing names against an empty list makes the assertion message print every failing
        // id.
        assertEquals(emptyList<String>(), bad.map { it.name })
    }

    /** False for a blank text, the id as text or an unfilled argument; a bad format throws. */
    private fun formats(name: String, id: Int): Boolean {
        // The text as stored, with any %-conversions still in it.
        val raw = res.getString(id)
        // Fails a blank text and a text that is exactly its own id's name, such as a string named
        // common_back whose value is "common_back".
        if (raw.isBlank() || raw == name) return false
        // Ids not in args are formatted with no arguments, and the result must equal the raw text.
        // A %s then throws for its missing argument, and a %% formats to a single %, which no
        // longer matches.
        val calls = args[name] ?: return res.getString(id, *emptyArray<Any>()) == raw
        // Every call pattern must pass; settings_update_none, for example, is tried once with one
        // String and once with a String and an Int.
        return calls.split('|').all { kinds ->
            val values = kinds.map { if (it == 'd') 7 else "Abc" }.toTypedArray<Any>()
            // A text needing more arguments than given already throws while formatting. This check
            // catches a conversion-like token left in the output, such as the %s produced by a
            // doubled %%s.
            !Regex("%(\\d+\\$)?[a-zA-Z]").containsMatchIn(res.getString(id, *values))
        }
    }

    @Test
    fun everyPluralOfRShowsItsCount() {
        // Plural ids are read by reflection, as the string ids are.
        for (field in R.plurals::class.java.fields) {
            // In languages such as English, 1 and 5 select different quantity forms (one and
            // other), so two forms of each plural are checked.
            for (n in listOf(1, 5)) {
                // The count is passed both as the quantity and as the format argument. A form
                // whose text does not print the number fails, with the plural's name as the
                // message.
                assertTrue(field.name, res.getQuantityString(field.getInt(null), n, n).contains("$n"))
            }
        }
    }
}
