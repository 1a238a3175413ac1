package app.valrodex.app.ui.character

import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.core.character.WardrobeItem
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterGender
import kotlin.math.abs
import kotlin.math.roundToInt

// Top-level helpers of the screen: colour conversion and
// small composables for hints, filter chips and labels.

/** Converts HSV (hue in degrees, saturation and value in 0..1) to `#RRGGBB`. */
private fun hsvToHex(h: Float, s: Float, v: Float): String {
    val c = v * s
    // Hue wrapped into [0, 360) and expressed in 60-degree sectors.
    val hh = ((h % 360f + 360f) % 360f) / 60f
    // x is the middle channel, falling off linearly within each sector. For example, h=90 gives
    // hh=1.5 and x=c*0.5.
    val x = c * (1 - abs(hh % 2 - 1))
    val m = v - c
    // Each 60-degree sector decides which channel gets c, x or 0. The else branch covers hh in [5,
    // 6).
    val (r, g, b) = when {
        hh < 1f -> floatArrayOf(c, x, 0f)
        hh < 2f -> floatArrayOf(x, c, 0f)
        hh < 3f -> floatArrayOf(0f, c, x)
        hh < 4f -> floatArrayOf(0f, x, c)
        hh < 5f -> floatArrayOf(x, 0f, c)
        else -> floatArrayOf(c, 0f, x)
    }
    // m lifts every channel so the largest equals v. For example, h=0, s=1, v=1 gives #FF0000.
    return rgbToHexInt(((r + m) * 255).roundToInt(), ((g + m) * 255).roundToInt(), ((b + m) * 255).roundToInt())
}

private fun hexToRgbInts(hex: String): IntArray {
    // If the digits do not parse as hex, toIntOrNull yields null and the colour becomes black.
    val v = CharacterAppearance.normalizeHex(hex, "#000000").removePrefix("#").toIntOrNull(16) ?: 0
    // Splits the 24-bit value into bytes. For example, #1A2B3C gives 26, 43, 60.
    return intArrayOf((v shr 16) and 0xFF, (v shr 8) and 0xFF, v and 0xFF)
}

/**
 * Clamping keeps each channel to exactly two hex digits. A negative value would otherwise print as
 * eight.
 */
private fun rgbToHexInt(r: Int, g: Int, b: Int): String =
    "#%02X%02X%02X".format(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))

@Composable
private fun Hint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun GenderChip(label: String, gender: CharacterGender, selected: CharacterGender, onSelect: (CharacterGender) -> Unit) {
    FilterChip(
        selected = selected == gender,
        onClick = { onSelect(gender) },
        label = { Text(label) },
    )
}

/** Localised label for a wardrobe item, by its stable id; unknown ids are shown as they are. */
@Composable
private fun wardrobeItemLabel(item: WardrobeItem): String {
    val res = when (item.id) {
        "hair_mohawk" -> R.string.wardrobe_hair_mohawk
        "hair_ponytail" -> R.string.wardrobe_hair_ponytail
        "hair_bun" -> R.string.wardrobe_hair_bun
        "hair_long" -> R.string.wardrobe_hair_long
        "hair_curly" -> R.string.wardrobe_hair_curly
        "hair_bob" -> R.string.wardrobe_hair_bob
        "hair_short" -> R.string.wardrobe_hair_short
        "hair_none" -> R.string.wardrobe_hair_none
        "top_tee" -> R.string.wardrobe_top_tee
        "top_polo" -> R.string.wardrobe_top_polo
        "top_tank" -> R.string.wardrobe_top_tank
        "top_vest" -> R.string.wardrobe_top_vest
        "top_hoodie" -> R.string.wardrobe_top_hoodie
        "top_sweater" -> R.string.wardrobe_top_sweater
        "top_jacket" -> R.string.wardrobe_top_jacket
        "top_coat" -> R.string.wardrobe_top_coat
        "top_overalls" -> R.string.wardrobe_top_overalls
        "bottom_jeans" -> R.string.wardrobe_bottom_jeans
        "bottom_shorts" -> R.string.wardrobe_bottom_shorts
        "bottom_skirt" -> R.string.wardrobe_bottom_skirt
        "bottom_leggings" -> R.string.wardrobe_bottom_leggings
        "bottom_sport" -> R.string.wardrobe_bottom_sport
        "bottom_cargo" -> R.string.wardrobe_bottom_cargo
        "bottom_wide" -> R.string.wardrobe_bottom_wide
        "hat_cap" -> R.string.wardrobe_hat_cap
        "hat_beanie" -> R.string.wardrobe_hat_beanie
        "hat_bucket" -> R.string.wardrobe_hat_bucket
        "hat_beret" -> R.string.wardrobe_hat_beret
        "hat_cowboy" -> R.string.wardrobe_hat_cowboy
        "hat_brim" -> R.string.wardrobe_hat_brim
        "hat_none" -> R.string.wardrobe_hat_none
        "acc_glasses" -> R.string.wardrobe_acc_glasses
        "acc_headphones" -> R.string.wardrobe_acc_headphones
        "acc_scarf" -> R.string.wardrobe_acc_scarf
        "acc_gloves" -> R.string.wardrobe_acc_gloves
        "acc_bow" -> R.string.wardrobe_acc_bow
        "acc_lantern" -> R.string.wardrobe_acc_lantern
        "acc_backpack" -> R.string.wardrobe_acc_backpack
        "acc_bag" -> R.string.wardrobe_acc_bag
        "acc_none" -> R.string.wardrobe_acc_none
        else -> null
    }
    // Ids missing from the table fall back to the raw id rather than failing.
    return res?.let { stringResource(it) } ?: item.id
}

/** Localised label for a gender. */
@Composable
private fun genderLabel(gender: CharacterGender): String = stringResource(
    when (gender) {
        // This when is exhaustive, so a new CharacterGender value will not compile until it gets a
        // label here.
        CharacterGender.Female -> R.string.character_gender_female
        CharacterGender.Male -> R.string.character_gender_male
        CharacterGender.Other -> R.string.character_gender_other
    },
)

/** Parse a hex colour (normalized, grey fallback) into a Compose colour. */
private fun parseHexColor(hex: String): Color {
    // parseColor throws IllegalArgumentException on a string it cannot read.
    val c = android.graphics.Color.parseColor(CharacterAppearance.normalizeHex(hex, "#888888"))
    // Alpha is dropped, so the result is always opaque.
    return Color(android.graphics.Color.red(c) / 255f, android.graphics.Color.green(c) / 255f, android.graphics.Color.blue(c) / 255f)
}
