/*
 * Shows a fixed sequence of welcome pages, one at a time, and reports completion through a single
 * callback. The current position lives in one remembered integer, which picks the page from the
 * list, fills the "n of total" label and the dot row, and decides which buttons appear. On the
 * last page the primary button calls onFinished, and on the first page a skip button calls it too.
 * Any other page moves back or forward by one.
 */
package app.valrodex.app.ui.onboarding

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.valrodex.app.R

@Composable
fun WelcomeOnboardingScreen(
    onFinished: () -> Unit
) {
    // Held with remember, so the index lasts only while this composable stays in composition and
    // begins again at 0 when it re-enters.
    var pageIndex by remember { mutableIntStateOf(0) }
    // Safe to index directly because the buttons only add 1 when the page is not the last and only
    // subtract 1 when the index is above 0, keeping it within 0..lastIndex.
    val page = pages[pageIndex]
    // With the three pages below, lastIndex is 2, so this is true only on the third page.
    val isLastPage = pageIndex == pages.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column {
            // Passes a one-based position and the total, so index 0 yields arguments 1 and 3.
            Text(
                text = stringResource(R.string.onboarding_page_indicator, pageIndex + 1, pages.size),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = stringResource(page.title),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(page.body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Draws one symbol per page and fills only the current one, so the row grows with
                // the list.
                pages.forEachIndexed { index, _ ->
                    Text(
                        text = if (index == pageIndex) "●" else "○",
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = if (index == pageIndex) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Finishes on the last page instead of advancing, which is what stops the index from
            // running past the list.
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    if (isLastPage) {
                        onFinished()
                    } else {
                        pageIndex += 1
                    }
                }
            ) {
                Text(
                    text = if (isLastPage) {
                        stringResource(R.string.onboarding_create_character)
                    } else {
                        stringResource(R.string.common_next)
                    }
                )
            }

            // Page 0 offers skip, which ends onboarding right away; later pages offer back
            // instead.
            if (pageIndex > 0) {
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { pageIndex -= 1 }
                ) {
                    Text(stringResource(R.string.common_back))
                }
            } else {
                // Matches the 8 dp gap of the other branch so the layout does not shift between
                // pages.
                Spacer(modifier = Modifier.height(8.dp))
                TextButton(onClick = onFinished) {
                    Text(stringResource(R.string.onboarding_skip))
                }
            }
        }
    }
}

/**
 * Holds only string resource ids, which are resolved with stringResource when the page is shown.
 */
private data class WelcomePage(
    @StringRes val title: Int,
    @StringRes val body: Int
)

/**
 * List order sets display order, and it must not be empty because index 0 is read on first
 * composition.
 */
private val pages = listOf(
    WelcomePage(
        title = R.string.onboarding_title_1,
        body = R.string.onboarding_body_1
    ),
    WelcomePage(
        title = R.string.onboarding_title_2,
        body = R.string.onboarding_body_2
    ),
    WelcomePage(
        title = R.string.onboarding_title_3,
        body = R.string.onboarding_body_3
    )
)
