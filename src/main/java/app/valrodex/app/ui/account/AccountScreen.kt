/*
 * Builds the account screen as one vertically scrolling column. It collects stats, the
 * pending-sync count and badges from the two repositories as lifecycle-aware state. When the
 * screen enters composition it starts one refresh of each, plus an optional live-distance refresh.
 * From that state it draws, in order: a pending-sync banner, a header with the handle and 3D
 * preview, four stat chips, an integrity notice, any load error, an active-route card and a list
 * of tappable rows. Every tap is handed back through the callback parameters. The private helpers
 * below draw the notifications pill, its unread badge, the stat chips and the rows, which get
 * their padding from AccountRowMetrics.
 */
package app.valrodex.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.valrodex.app.R
import app.valrodex.app.ui.character.CharacterPreview3d
import app.valrodex.app.ui.common.errorText
import app.valrodex.app.ui.common.safeStatusBarPadding
import app.valrodex.app.ui.map.DistanceHud
import app.valrodex.core.data.BadgesRepository
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.geo.TravelTimeEstimator
import app.valrodex.core.integrity.IntegrityStatus
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.model.UserStatsDto
import kotlinx.coroutines.launch

/**
 * Stateless towards navigation: the caller supplies the repositories, the integrity state, the
 * counts and the flags, and every action goes out through a callback. The only local state is a
 * load error and a syncing flag. Only the caller-supplied flags and counts decide which optional
 * sections appear: isGuest, isAdmin, crashReportCount and unreadCount. Repository data decides the
 * rest: pending count, stats, activeRun and badges.
 */
@Composable
fun AccountScreen(
    character: PlayerCharacter,
    progressRepository: ProgressRepository,
    integrity: IntegrityStatus,
    onIntegrityRecheck: () -> Unit,
    onEditCharacter: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPacks: () -> Unit,
    onOpenBots: () -> Unit,
    onOpenActiveRoute: (String) -> Unit,
    onOpenStat: (AccountStat) -> Unit,
    onOpenBadges: () -> Unit,
    onOpenJournal: () -> Unit,
    onOpenBackpack: () -> Unit,
    unreadCount: Int,
    onOpenNotifications: () -> Unit,
    isAdmin: Boolean,
    crashReportCount: Int,
    onOpenCrashReports: () -> Unit,
    badgesRepository: BadgesRepository,
    isGuest: Boolean,
    onOpenGuestUpgrade: () -> Unit,
) {
    // Stats stay null until the repository has produced a value; the screen substitutes defaults
    // below so it can render before the first load. collectAsStateWithLifecycle collects only
    // while the lifecycle is at least STARTED.
    val stats by progressRepository.stats.collectAsStateWithLifecycle()
    val pendingCount by progressRepository.pendingCount.collectAsStateWithLifecycle()
    val badges by badgesRepository.badges.collectAsStateWithLifecycle()
    // Shared by the initial stats refresh and the sync button. Either path can set it to a
    // failure. Only a successful initial refresh clears it here, so an error can outlive a later
    // successful sync unless syncStats clears it through its setter.
    var loadError by remember { mutableStateOf<Throwable?>(null) }
    // Drives the sync button's enabled flag. Only syncStats can change it, through the setter
    // lambda it receives.
    var syncing by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when AccountScreen leaves composition, so
    // a sync in flight stops with the screen.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition. refreshStats yields a Result, and its failure is kept for display instead of
    // being thrown.
    LaunchedEffect(Unit) {
        progressRepository.refreshStats()
            .onSuccess { loadError = null }
            .onFailure { loadError = it }
    }
    // A separate effect gets its own coroutine, so a slow stats refresh does not hold back the
    // badge refresh. Nothing from this call is checked, so a badge failure never reaches
    // loadError.
    LaunchedEffect(Unit) {
        badgesRepository.refresh()
    }
    // Falls back to a default-constructed UserStatsDto so the chips and the active-run check have
    // a value before stats arrive.
    val userStats = stats ?: UserStatsDto()
    // Prefer the live distance summary over the stored stat when it is available.
    LaunchedEffect(Unit) {
        // refresh is nullable and is only invoked when set. runCatching swallows any exception
        // from it, so a failing live refresh cannot crash this effect.
        DistanceHud.refresh?.let { refresh -> runCatching { refresh() } }
    }
    // A live total overrides the stored stat whenever a summary exists. For example, a summary
    // with totalMeters 1234 shows 1234.0 even if userStats holds a smaller stored distance.
    val liveMeters = DistanceHud.summary?.totalMeters?.toDouble()
    val displayMeters = liveMeters ?: userStats.totalDistanceMeters

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeStatusBarPadding(28.dp, 8.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Shown only while there are unsynced items. Once pendingCount drops to zero, the banner
        // and its button disappear together.
        if (pendingCount > 0) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        MaterialTheme.colorScheme.tertiaryContainer.copy(
                            alpha = 0.7f,
                        ),
                    )
                    .padding(14.dp),
            ) {
                Text(
                    text = stringResource(R.string.account_pending_sync, pendingCount),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                // Disabled while syncing is true, so repeated taps cannot stack extra launches
                // once syncStats has set the flag.
                Button(
                    onClick = {
                        scope.launch {
                            // syncStats gets setters, not the state itself, so it can flip the
                            // syncing flag and report an error into loadError without depending on
                            // Compose state.
                            syncStats(progressRepository, { syncing = it }, { loadError = it })
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !syncing,
                ) {
                    Text(stringResource(R.string.account_sync_now))
                }
            }
        }
        // The text column takes weight(1f), so it gets whatever width the fixed 120dp character
        // preview leaves over.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(character.handle, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.city_warsaw),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // Placed in the header column rather than in the row list below.
                NotificationsEntry(unreadCount = unreadCount, onOpenNotifications = onOpenNotifications)
            }
            CharacterPreview3d(
                appearance = character.appearance,
                size = 120.dp,
            )
        }
        // SpaceBetween spreads the four chips across the full width. Alignment.Top keeps their
        // value lines level even if a label wraps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Shows displayMeters, the live-or-stored distance, not userStats.totalDistanceMeters
            // directly.
            StatChip(
                label = stringResource(R.string.profile_stats_distance),
                value = TravelTimeEstimator.formatDistanceMeters(displayMeters),
                onClick = { onOpenStat(AccountStat.DISTANCE) },
            )
            StatChip(
                label = stringResource(R.string.profile_stats_routes),
                value = userStats.routesCompleted.toString(),
                onClick = { onOpenStat(AccountStat.ROUTES) },
            )
            StatChip(
                label = stringResource(R.string.profile_stats_finds),
                value = userStats.findsCollected.toString(),
                onClick = { onOpenStat(AccountStat.FINDS) },
            )
            // Passes null while badges have not loaded, so chipValue must cope with a missing
            // summary. This chip opens the badges screen instead of calling onOpenStat.
            StatChip(
                label = stringResource(R.string.profile_stats_badges),
                value = AccountBadges.chipValue(badges?.summary),
                onClick = onOpenBadges,
            )
        }
        // The whole notice is gated on showsNotice. The strikes sentence is added only when
        // strikes is positive, so zero strikes still shows the title and the recheck button.
        if (integrity.showsNotice) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text(
                    text = stringResource(R.string.integrity_warn_title),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.height(6.dp))
                if (integrity.strikes > 0) {
                    Text(
                        text = stringResource(
                            R.string.integrity_warn_body,
                            integrity.strikes,
                            3,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Only reports the tap; any change in what is shown here has to come back through
                // a new integrity value.
                TextButton(onClick = onIntegrityRecheck) {
                    Text(stringResource(R.string.integrity_lock_recheck))
                }
            }
        }
        // Renders only while a failure is held, between the integrity notice and the active-route
        // card.
        loadError?.let { e ->
            Text(
                errorText(e),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The card exists only while the stats report an active run. Its button passes that run's
        // routeId to the caller.
        userStats.activeRun?.let { run ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            ) {
                Text(
                    text = stringResource(R.string.profile_active_route),
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(4.dp))
                // A run without a name still gets a readable label from the fallback string.
                val routeName = run.routeName
                    ?: stringResource(R.string.profile_route_fallback_name)
                // The string depends on whether the total is known. With stopCount 8 at position
                // 3, route_run_progress_of is formatted with (name, 3, 8). With stopCount null,
                // route_run_progress gets only (name, 3).
                val progressText = run.stopCount?.let { total ->
                    stringResource(
                        R.string.route_run_progress_of,
                        routeName,
                        run.currentStopPosition,
                        total,
                    )
                } ?: stringResource(
                    R.string.route_run_progress,
                    routeName,
                    run.currentStopPosition,
                )
                Text(
                    text = progressText,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                Button(
                    onClick = { onOpenActiveRoute(run.routeId) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.profile_continue_route))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        // The guest-upgrade row comes first and is the only row drawn highlighted.
        if (isGuest) {
            AccountRow(
                Icons.Default.AccountCircle,
                stringResource(R.string.guest_account_row_title),
                stringResource(R.string.guest_account_row_subtitle),
                onOpenGuestUpgrade,
                isHighlighted = true,
            )
        }
        AccountRow(
            Icons.Default.Person,
            stringResource(R.string.account_row_character),
            stringResource(R.string.account_row_character_subtitle),
            onEditCharacter,
        )
        AccountRow(
            Icons.Default.ShoppingCart,
            stringResource(R.string.account_row_backpack),
            stringResource(R.string.account_row_backpack_subtitle),
            onOpenBackpack,
        )
        AccountRow(
            Icons.Default.DateRange,
            stringResource(R.string.account_row_journal),
            stringResource(R.string.account_row_journal_subtitle),
            onOpenJournal,
        )
        AccountRow(
            Icons.Default.Settings,
            stringResource(R.string.account_row_settings),
            stringResource(R.string.account_row_settings_subtitle),
            onOpenSettings,
        )
        // The count is passed twice: first to choose the plural form, then as the format argument.
        // For example, 1 picks the singular form and fills in 1. The row is omitted entirely at
        // zero.
        if (crashReportCount > 0) {
            AccountRow(
                Icons.Default.Warning,
                stringResource(R.string.account_row_crash_reports),
                pluralStringResource(
                    R.plurals.account_crash_reports_subtitle,
                    crashReportCount,
                    crashReportCount,
                ),
                onOpenCrashReports,
            )
        }
        // The admin rows sit under their own divider and label and appear only when isAdmin is
        // true.
        if (isAdmin) {
            Spacer(Modifier.height(8.dp))
            HorizontalDivider()
            Text(
                text = stringResource(R.string.account_section_admin),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            )
            AccountRow(
                Icons.Default.Download,
                stringResource(R.string.account_row_packs),
                stringResource(R.string.account_row_packs_subtitle),
                onOpenPacks,
            )
            AccountRow(
                Icons.Default.Explore,
                stringResource(R.string.account_row_bots),
                stringResource(R.string.account_row_bots_subtitle),
                onOpenBots,
            )
        }
        // Bottom space so the last row is not flush with the end of the scroll area.
        Spacer(Modifier.height(24.dp))
    }
}

/** Pill-shaped notifications entry with an optional unread-count badge. */
@Composable
private fun NotificationsEntry(unreadCount: Int, onOpenNotifications: () -> Unit) {
    // A null badge means nothing is shown: no badge view and no content description.
    val badge = AccountNotifications.badgeCount(unreadCount)
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
            .clickable(onClick = onOpenNotifications)
            .padding(start = 10.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no badge the icon has a null content description, so accessibility services skip it
        // and rely on the text label beside it. With a badge, the description carries the count.
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = badge?.let { stringResource(R.string.account_notifications_unread, it) },
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.account_row_notifications),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The spacer is inside the check, so the pill has no trailing gap when there is no badge.
        if (badge != null) {
            Spacer(Modifier.width(8.dp))
            UnreadBadge(badge)
        }
    }
}

/**
 * The 20dp minimum keeps a one-digit count circular. Wider text grows the pill horizontally, and
 * the 999dp corner radius keeps both ends fully rounded at any size.
 */
@Composable
private fun UnreadBadge(count: Int) {
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 20.dp, minHeight = 20.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.error)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Caps the text at three characters. For example, 42 shows "42" and 150 shows "99+". The
        // label is capped, not the count.
        Text(
            text = if (count > 99) "99+" else count.toString(),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onError,
            maxLines = 1,
        )
    }
}

/**
 * Draws the value above its smaller label. Clipping before clickable keeps the ripple inside the
 * rounded 12dp shape.
 */
@Composable
private fun StatChip(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, style = MaterialTheme.typography.titleMedium)
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws one full-width tappable row with an icon, a title, an optional subtitle and a trailing
 * arrow, followed by an inset divider. The two flags change its colours and padding.
 */
@Composable
private fun AccountRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    isDestructive: Boolean = false,
    isHighlighted: Boolean = false,
) {
    // isDestructive is checked first, so a row that is both destructive and highlighted gets an
    // error-coloured title.
    val titleColor = when {
        isDestructive -> MaterialTheme.colorScheme.error
        isHighlighted -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Subtitle and arrow colours ignore isDestructive and only switch for highlighted rows.
    val subtitleColor = when {
        isHighlighted -> MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val iconColor = when {
        isHighlighted -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // For highlighted rows, outer padding is applied before clip and background. The tinted card
    // is therefore inset from the screen edges, and the ripple from the later clickable stays
    // inside its rounded corners. Plain rows get the empty Modifier and are unchanged.
    val highlightModifier =
        if (isHighlighted) {
            Modifier
                .padding(
                    horizontal = AccountRowMetrics.outerHorizontalPadding(isHighlighted),
                    vertical = AccountRowMetrics.outerVerticalPadding(isHighlighted),
                )
                .clip(RoundedCornerShape(AccountRowMetrics.highlightCornerRadius))
                .background(MaterialTheme.colorScheme.primaryContainer)
        } else {
            Modifier
        }
    // The content padding comes after clickable, so the padded area is part of the tap target.
    // Both paddings come from AccountRowMetrics and differ by highlight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(highlightModifier)
            .clickable(onClick = onClick)
            .padding(
                horizontal = AccountRowMetrics.contentHorizontalPadding(isHighlighted),
                vertical = AccountRowMetrics.contentVerticalPadding(isHighlighted),
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon uses titleColor, so it turns red or primary together with the title.
        // iconColor only tints the trailing arrow.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = titleColor,
        )
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge,
                color = titleColor,
            )
            // A null subtitle leaves just the title, centred vertically by the row.
            subtitle?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = subtitleColor,
                )
            }
        }
        // Destructive rows drop the arrow; every other row ends with the auto-mirrored arrow,
        // which flips in right-to-left layouts.
        if (!isDestructive) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = iconColor,
            )
        }
    }
    // Drawn outside the Row, after it, so it sits below the highlight card rather than inside it,
    // and starts 60dp from the leading edge.
    HorizontalDivider(modifier = Modifier.padding(start = 60.dp))
}
