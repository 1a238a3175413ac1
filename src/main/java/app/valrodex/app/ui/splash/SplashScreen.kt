/*
 * Shows a stateless full-screen splash with the app name above a loading message, both centered on
 * screen.
 */
package app.valrodex.app.ui.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.valrodex.app.R

@Composable
fun SplashScreen() {
    // Using `fillMaxSize` together with center arrangement and alignment places the two texts as
    // one group in the middle of the screen, both vertically and horizontally.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The name uses the primary color and `displaySmall`, while the loading line below uses
        // the muted `onSurfaceVariant`, so the name stands out more.
        Text(text = stringResource(R.string.app_name), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.displaySmall)
        Spacer(modifier = Modifier.height(24.dp))
        Text(text = stringResource(R.string.splash_loading), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
