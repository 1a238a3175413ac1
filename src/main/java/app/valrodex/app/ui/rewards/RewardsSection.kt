/*
 * Renders the rewards section from one controller's state: the balance and its earned/spent
 * summary, a first-load spinner, notice and error lines, the code from the last redemption, the
 * reward catalogue and up to five recent ledger entries. The API client and controller are each
 * created once per composition, and a single refresh is requested when the section first appears.
 * Tapping a catalogue row only stores that item in local pending state; redeem is called only from
 * the confirmation dialog, which clears pending on confirm, cancel or dismiss. RewardItemRow turns
 * the controller's block reason string into status and button text, and CodeCard frames the
 * redemption code.
 */
package app.valrodex.app.ui.rewards

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.valrodex.app.ValrodexApplication
import app.valrodex.core.rewards.RewardItemDto
import app.valrodex.core.rewards.RewardsApiFactory
import app.valrodex.core.rewards.RewardsLogic

/**
 * Sekcja „Tokeny i nagrody". Saldo + zarobione/wydane, komunikaty i błędy,
 * katalog nagród (blokada kosztem i posiadaniem), kod walidacyjny ostatniej
 * wymiany do pokazania obsłudze, ostatnie ruchy tokenów oraz okno
 * potwierdzające wymianę.
 */
@Composable
fun RewardsSection(modifier: Modifier = Modifier) {
    // Outside a ValrodexApplication context (previews, some tests) the section renders nothing
    // instead of failing the cast.
    val app = LocalContext.current.applicationContext as? ValrodexApplication ?: return
    val container = app.container
    // remember without keys keeps one client for as long as the section stays composed, so
    // tokenStore or apiRoot values that change after the first composition are not picked up until
    // the section is composed anew.
    val api = remember { RewardsApiFactory.create(container.tokenStore, container.apiRoot) }
    val scope = rememberCoroutineScope()
    // Built once per composition, like api (a Retrofit proxy never equals itself, so it can't be a
    // remember key). Its scope is cancelled when the section leaves composition.
    val controller = remember { RewardsController(api, container.authRepository, scope) }
    // Read once at the top of each composition; every block below draws from this one snapshot.
    val state = controller.state

    // Wybrana nagroda czeka na potwierdzenie.
    var pending by remember { mutableStateOf<RewardItemDto?>(null) }

    // Keyed on the controller, which remember holds stable, so this initial refresh runs once on
    // entry rather than on every recomposition; later refreshes come only from the button at the
    // bottom.
    LaunchedEffect(controller) { controller.refresh() }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Tokeny i nagrody", style = MaterialTheme.typography.titleMedium)
        Text(
            "Za zwiedzanie zbierasz tokeny — wymieniasz je na kosmetyki i zniżki u partnerów.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // ── Saldo ──────────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                RewardsLogic.formatTokens(state.balance.tokensBalance),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "tokenów do wydania",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            RewardsLogic.balanceSummary(
                state.balance.tokensEarned,
                state.balance.tokensSpent,
                state.balance.tokensBalance,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The spinner shows only while loaded is still false; a later refresh with loading set
        // keeps the existing content on screen without a spinner.
        if (state.loading && !state.loaded) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }

        // Notice and error are checked independently, so both lines appear together when both are
        // set.
        state.notice?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }
        state.error?.let { msg ->
            Text(msg, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
        }

        // Kod walidacyjny ostatniej wymiany do pokazania obsłudze.
        state.lastRedemption?.code?.let { codeValue ->
            CodeCard {
                Text("Kod do pokazania obsłudze", style = MaterialTheme.typography.labelSmall)
                Text(
                    codeValue,
                    style = MaterialTheme.typography.titleLarge,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        // ── Katalog nagród ─────────────────────────────────────────────────
        if (state.items.isNotEmpty()) {
            Text("Katalog", style = MaterialTheme.typography.titleSmall)
            state.items.forEach { item ->
                val balance = state.balance.tokensBalance
                // Balance is passed only so the row can print the shortfall for the
                // insufficient_tokens case; busy and blockReason are asked of the controller
                // separately for each item.
                RewardItemRow(
                    item = item,
                    balance = balance,
                    busy = controller.isBusy(item),
                    blockReason = controller.blockReason(item),
                    onClick = { pending = item },
                )
            }
        }

        // ── Ostatnie ruchy tokenów ─────────────────────────────────────────
        if (state.ledger.isNotEmpty()) {
            Text("Skąd tokeny", style = MaterialTheme.typography.titleSmall)
            // Only the first five entries are shown, in the list's own order, and each amount gets
            // a leading plus sign no matter its sign, so a tokens value of -5 would print as "+"
            // followed by the formatted -5.
            state.ledger.take(5).forEach { entry ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(RewardsLogic.eventLabel(entry.event), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "+${RewardsLogic.formatTokens(entry.tokens)}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }

        // ── Odśwież ────────────────────────────────────────────────────────
        OutlinedButton(onClick = { controller.refresh() }, modifier = Modifier.fillMaxWidth()) { Text("Odśwież") }
    }

    // ── Okno potwierdzenia wymiany ─────────────────────────────────────────
    pending?.let { item ->
        val cost = if (item.costTokens == 0) "za darmo (drop)" else "${RewardsLogic.formatTokens(item.costTokens)} tokenów"
        // A cost of 0 is worded as a free drop instead of "0 tokenów". Confirming calls redeem and
        // clears pending in the same click, so the dialog closes without waiting for redeem to
        // finish; Cancel and tapping outside only clear pending.
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Wymienić „" + item.name + "”?") },
            text = { Text("Koszt: $cost. Tokeny odejdą z Twojego salda.") },
            confirmButton = {
                Button(onClick = {
                    controller.redeem(item)
                    pending = null
                }) { Text("Wymień") }
            },
            dismissButton = { OutlinedButton(onClick = { pending = null }) { Text("Anuluj") } },
        )
    }
}

/**
 * Draws one catalogue card; every decision in it comes from the passed blockReason and busy
 * values, and item.affordable is used only to pick the border colour.
 */
@Composable
private fun RewardItemRow(
    item: RewardItemDto,
    balance: Int,
    busy: Boolean,
    blockReason: String?,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // The border is primary-coloured only when the item's affordable flag is true and there is no
    // block reason; if either fails, the muted outline colour is used.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
        .border(
            1.dp,
            if (item.affordable && blockReason == null)
                MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
            shape,
        )
        .padding(horizontal = 12.dp, vertical = 10.dp)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(item.name, style = MaterialTheme.typography.titleSmall)
        // A null sponsorName gives an empty suffix, so the kind label stands alone; a sponsor
        // named Acme would add " · Acme" after it.
        val partner = item.sponsorName?.let { " · $it" } ?: ""
        Text(
            RewardsLogic.kindLabel(item.kind) + partner,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (item.description.isNotBlank()) {
            Text(
                item.description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Zero-cost items print as "0 tokenów (drop)"; any other cost goes through formatTokens.
        Text(
            if (item.costTokens == 0) "0 tokenów (drop)" else "${RewardsLogic.formatTokens(item.costTokens)} tokenów",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only two block reason strings are recognised: "already_owned" shows as owned, and
        // "insufficient_tokens" shows the shortfall, e.g. cost 50 with balance 30 passes 50 and 30
        // to missingTokens. Null means the reward can be redeemed, and any other string falls back
        // to a generic unavailable label.
        val status = when (blockReason) {
            "already_owned" -> "Posiadane"
            "insufficient_tokens" ->
                "Brakuje ${RewardsLogic.formatTokens(RewardsLogic.missingTokens(item.costTokens, balance))}"
            null -> "Stać Cię"
            else -> "Niedostępne"
        }
        Text(status, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        // The button is enabled only when there is no block reason and the item is not busy.
        Button(
            onClick = onClick,
            enabled = blockReason == null && !busy.let { it },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                when {
                    busy -> "Wymieniam…"
                    blockReason == "already_owned" -> "Posiadane"
                    blockReason != null -> "Niedostępne"
                    else -> "Wymień"
                },
            )
        }
    }
}

/**
 * Wraps the given content in a full-width, rounded, primary-container box and spaces its children
 * 4 dp apart; the section uses it to frame the redemption code.
 */
@Composable
private fun CodeCard(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}
