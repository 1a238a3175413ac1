/*
 * Shows the account badges list from a repository's badge state, refreshing once on entry and
 * switching between loading, empty and card views. BadgesScreen collects the repository's badges
 * flow, starts a single refresh, and keeps any refresh failure in local state. AccountBadges turns
 * the collected response into BadgeRow items, and each row is drawn by BadgeCard with a
 * BadgeMedallion. The stale note and the error text both depend on the collected response and on
 * the outcome of that refresh.
 */
package app.valrodex.app.ui.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.app.ui.common.errorText
import app.valrodex.core.data.BadgesRepository

@Composable
fun BadgesScreen(
  badgesRepository: BadgesRepository,
  onBack: () -> Unit,
) {
  val response by badgesRepository.badges.collectAsStateWithLifecycle()
  // Holds the outcome of the entry refresh: it stays null until the refresh fails and is reset to
  // null on success. Because it lives in remember, it is lost when the screen leaves composition.
  var error by remember { mutableStateOf<Throwable?>(null) }

  // The Unit key runs the refresh once when the screen enters composition, not on every
  // recomposition. The collected flow, not the result value, supplies the data to show.
  LaunchedEffect(Unit) {
    badgesRepository.refresh().fold(onSuccess = { error = null }, onFailure = { error = it })
  }

  // Rows are rebuilt only when the collected response changes, so recompositions caused by error
  // changes reuse the same list.
  val rows = remember(response) { AccountBadges.rows(response) }

  Scaffold(
    topBar = { ValrodexTopBar(title = stringResource(R.string.account_badges_title), onBack = onBack) },
  ) { padding ->
    Column(
      modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()),
    ) {
      // A null response counts as loading even after a failed refresh. In that case the loading
      // note appears with the error text below it, because rows is empty.
      when {
        response == null ->
          EmptyNote(stringResource(R.string.account_badges_loading))

        rows.isEmpty() ->
          EmptyNote(stringResource(R.string.account_badges_empty))

        else -> {
          // The summary header is optional, so cards can appear with no unlocked/total line above
          // them.
          response?.summary?.let { summary ->
            Text(
              text = stringResource(R.string.account_badges_summary, summary.unlocked, summary.total),
              modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.titleSmall,
            )
          }
          for (row in rows) BadgeCard(row)
        }
      }

      // Only two flags are passed, whether data exists and whether the refresh failed.
      // AccountBadges decides whether that pair shows the note.
      if (AccountBadges.showsStaleNote(hasData = response != null, failed = error != null)) {
        Text(
          text = stringResource(R.string.account_badges_stale),
          modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // Error text appears only when there are no rows. With cards on screen, a failure can
      // surface only through the stale note.
      if (rows.isEmpty()) error?.let {
        Text(
          text = errorText(it),
          modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // Trailing space at the bottom of the scrolling column.
      Spacer(Modifier.height(28.dp))
    }
  }
}

/**
 * Earned rows get a stronger card background (alpha 0.55 against 0.35) and the onSurface name
 * color. Locked rows use the muted variant color.
 */
@Composable
private fun BadgeCard(row: BadgeRow) {
  val scheme = MaterialTheme.colorScheme
  // When the row has no name resource, the raw id is shown as the name.
  val name = row.nameRes?.let { stringResource(it) } ?: row.id
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(scheme.surfaceVariant.copy(alpha = if (row.earned) 0.55f else 0.35f))
        .padding(horizontal = 14.dp, vertical = 12.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      BadgeMedallion(row = row)
      Spacer(Modifier.width(12.dp))
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = name,
          color = if (row.earned) scheme.onSurface else scheme.onSurfaceVariant,
          fontWeight = FontWeight.Medium,
          style = MaterialTheme.typography.bodyLarge,
        )
        row.descRes?.let {
          Spacer(Modifier.height(2.dp))
          Text(
            text = stringResource(it),
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // Earned date, when the row carries one.
        row.earnedDateText?.let {
          Spacer(Modifier.height(2.dp))
          Text(
            text = stringResource(R.string.badge_earned_on, it),
            color = scheme.primary,
            style = MaterialTheme.typography.labelSmall,
          )
        }
        // The progress value is passed as a lambda, so the indicator reads row.fraction when it
        // draws.
        if (row.showsProgressBar) {
          Spacer(Modifier.height(8.dp))
          LinearProgressIndicator(
            progress = { row.fraction },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
          )
        }
        // Progress text, falling back to the state label.
        (row.progressText ?: row.stateRes?.let { stringResource(it) })?.let {
          Spacer(Modifier.height(6.dp))
          Text(
            text = it,
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
          )
        }
      }
    }
  }
}

/** The colored coin art, dimmed + desaturated while locked; a trophy icon if no art ships. */
@Composable
private fun BadgeMedallion(row: BadgeRow) {
  // Both the image and the fallback icon use the earned or locked state label as their
  // accessibility description, not the badge name.
  val stateDescription = stringResource(AccountBadges.stateRes(row.earned))
  val art = row.artRes
  if (art != null) {
    Image(
      painter = painterResource(art),
      contentDescription = stateDescription,
      modifier = Modifier.size(MEDALLION_SIZE),
      alpha = if (row.earned) 1f else 0.55f,
      // Locked medallions are dimmed and desaturated; earned ones stay untinted.
      colorFilter = if (row.earned) null else ColorFilter.colorMatrix(MEDALION_LOCKED),
    )
  } else {
    // The trophy fallback is drawn at 0.42 of the slot, so 52dp gives about 21.84dp. It is tinted
    // primary when earned.
    Icon(
      imageVector = Icons.Filled.EmojiEvents,
      contentDescription = stateDescription,
      modifier = Modifier.size(MEDALLION_SIZE * 0.42f),
      tint =
        if (row.earned) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

/** Coin-art slot size in the list. */
private val MEDALLION_SIZE = 52.dp

/**
 * Saturation 0 turns the art grayscale. Together with alpha 0.55 in BadgeMedallion, this gives the
 * locked look.
 */
private val MEDALION_LOCKED: ColorMatrix = ColorMatrix().apply { setToSaturation(0f) }

/**
 * Gives the loading and empty messages the same padding and muted body style.
 */
@Composable
private fun EmptyNote(text: String) {
  Text(
    text = text,
    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
  )
}
