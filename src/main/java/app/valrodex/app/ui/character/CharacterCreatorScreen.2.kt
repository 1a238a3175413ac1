package app.valrodex.app.ui.character

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.valrodex.core.model.CharacterAppearance

// HSV colour picker with a value bar, a hue/saturation wheel, a preview swatch
// and a hex entry field. A typed hex with zero value keeps the current value.
@Composable
private fun CustomColorDialog(
    initialHex: String,
    onDismiss: () -> Unit,
    onApply: (String) -> Unit,
) {
    val base = CharacterAppearance.normalizeHex(initialHex, "#FFFFFF")
    // Keyed on the normalized hex, so the picker state resets only when the initial colour
    // actually changes.
    val start = remember(base) { hexToHsv(base) }
    val h = remember(base) { mutableFloatStateOf(start[0]) }
    val s = remember(base) { mutableFloatStateOf(start[1]) }
    // A black start would make the wheel's hue and saturation invisible, so a zero value opens at
    // full value instead.
    val v = remember(base) { mutableFloatStateOf(if (start[2] <= 0f) 1f else start[2]) }
    val hexText = remember(base) { mutableStateOf(base) }
    // The dialog applies this derived preview rather than the text field, so a half-typed hex is
    // never returned.
    val preview = hsvToHex(h.value, s.value, v.value)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onApply(preview) }) { Text("Použiť") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zrušiť") } },
        title = { Text("Vlastná farba") },
        text = {
            Column {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HsvValueBar(h.value, s.value, v.value, Modifier.size(26.dp, 176.dp)) { nv -> v.value = nv }
                    HsvWheel(h.value, s.value, v.value, Modifier.size(176.dp)) { nh, ns -> h.value = nh; s.value = ns }
                }
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(parseHexColor(preview))
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        preview,
                        color = if (v.value > 0.62f && s.value < 0.6f) Color(0xFF101014) else Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = hexText.value,
                    onValueChange = { raw ->
                        val filtered = raw.uppercase().filter { it.isDigit() || it in 'A'..'F' || it == '#' }
                        hexText.value = if (filtered.startsWith("#")) filtered.take(7) else "#" + filtered.take(6)
                        val hx = CharacterAppearance.normalizeHex(hexText.value, "")
                        if (hx.length == 7) {
                            val hsv = hexToHsv(hx)
                            h.value = hsv[0]
                            s.value = hsv[1]
                            if (hsv[2] > 0f) v.value = hsv[2]
                        }
                    },
                    singleLine = true,
                    label = { Text("Hex") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                // These values are read from the preview, so they always match the swatch and not
                // the field.
                val rgb = hexToRgbInts(preview)
                Text(
                    "R ${rgb[0]} · G ${rgb[1]} · B ${rgb[2]}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
    )
}
