/*
 * Renders the co-op hub from the view model's state flow. CoopScreen collects the state and shows
 * a header with refresh, a progress bar and notice and error banners. It then shows JoinOrCreate
 * when there is no lobby, or LobbyCard when there is one. Each action calls straight into a view
 * model method, and the screen only redraws from the state that comes back. Its only local state
 * is the selected tab. Most action buttons are disabled while isLoading is set, but Open map, Copy
 * and Share are not.
 */
package app.valrodex.app.ui.coop

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.valrodex.core.coop.CoopLobbyDto
import app.valrodex.core.coop.CoopMemberDto

/**
 * The co-op hub: outside a lobby, Join / Create tabs; inside one, the lobby card with its code,
 * status, members and actions. Notices and errors from [CoopViewModel] show on top.
 */
@Composable
fun CoopScreen(viewModel: CoopViewModel, currentUserId: String, onOpenMap: () -> Unit) {
    // Collects for as long as the screen is composed. Each new state recomposes the whole column.
    val state by viewModel.uiState.collectAsState()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weighted title pushes the refresh button to the end. Refresh is disabled while a
        // load runs.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(CoopTexts.TITLE), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = viewModel::refresh, enabled = !state.isLoading) {
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(CoopTexts.REFRESH))
            }
        }
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The notice resource is formatted with noticeArg, and a null argument is passed as an
        // empty string.
        state.noticeRes?.let { res ->
            Banner(
                text = stringResource(res, state.noticeArg.orEmpty()),
                color = MaterialTheme.colorScheme.secondaryContainer,
                onDismiss = viewModel::dismissNotice,
            )
        }
        // The banner shows when either field is set. A missing resource falls back to the generic
        // error. distinct drops a hint that matches the message text, so the same text twice shows
        // once. Otherwise the message and hint go on separate lines.
        if (state.errorRes != null || state.errorHint != null) {
            Banner(
                text = listOfNotNull(stringResource(state.errorRes ?: CoopTexts.GENERIC_ERROR), state.errorHint)
                    .distinct()
                    .joinToString("\n"),
                color = MaterialTheme.colorScheme.errorContainer,
                onDismiss = viewModel::dismissError,
            )
        }
        // Copied to a local val so the null check smart-casts lobby for the else branch. A
        // property read on another object would not smart-cast.
        val lobby = state.lobby
        if (lobby == null) {
            Text(stringResource(CoopTexts.INTRO), style = MaterialTheme.typography.bodyMedium)
            JoinOrCreate(state, viewModel)
        } else {
            LobbyCard(lobby, currentUserId, state, viewModel, onOpenMap)
        }
    }
}

@Composable
private fun JoinOrCreate(state: CoopUiState, viewModel: CoopViewModel) {
    // Saved across configuration changes. Index 0 is Join and 1 is Create, and any value other
    // than 0 shows Create.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    TabRow(selectedTabIndex = tab) {
        Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(CoopTexts.JOIN_TITLE)) })
        Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(CoopTexts.CREATE)) })
    }
    if (tab == 0) {
        // The field shows codeInput and sends every edit to the view model. The character
        // capitalization only asks the keyboard for capitals. The Go key on the keyboard calls
        // join.
        OutlinedTextField(
            value = state.codeInput,
            onValueChange = viewModel::onCodeInputChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(CoopTexts.JOIN_FIELD)) },
            supportingText = { Text(stringResource(CoopTexts.JOIN_HELP)) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { viewModel.join() }),
        )
        // Enabled only when the view model reports canJoin and nothing is loading.
        Button(
            onClick = { viewModel.join() },
            enabled = state.canJoin && !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(CoopTexts.JOIN)) }
    } else {
        Text(stringResource(CoopTexts.CREATE_HINT), style = MaterialTheme.typography.bodyMedium)
        // Create has no input; it is only disabled while loading.
        Button(
            onClick = { viewModel.createLobby() },
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(CoopTexts.CREATE)) }
    }
}

@Composable
private fun LobbyCard(
    lobby: CoopLobbyDto,
    currentUserId: String,
    state: CoopUiState,
    viewModel: CoopViewModel,
    onOpenMap: () -> Unit,
) {
    // CompositionLocals are read here because onClick lambdas run outside composition and cannot
    // read them.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(CoopTexts.CODE_CAPTION), style = MaterialTheme.typography.labelMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spaced code is for display only. Copy and Share send the invitation text
                // instead.
                Text(
                    CoopTexts.codeSpaced(lobby.code),
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f),
                )
                // The lobby status is mapped to a string resource and shown as a chip.
                Badge(stringResource(CoopTexts.statusRes(lobby.status)), MaterialTheme.colorScheme.tertiaryContainer)
            }
            lobby.routeName?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copies the invitation to the clipboard when there is one, then asks the view
                // model to post its copied notice.
                OutlinedButton(onClick = {
                    viewModel.invitation?.let { clipboard.setText(AnnotatedString(it)) }
                    viewModel.notifyCopied()
                }) { Text(stringResource(CoopTexts.COPY)) }
                OutlinedButton(onClick = {
                    viewModel.invitation?.let {
                        // Plain-text send through the system chooser with no title. Nothing
                        // happens when there is no invitation.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
                        // NEW_TASK lets startActivity work even when this context is not an
                        // Activity.
                        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }) { Text(stringResource(CoopTexts.SHARE)) }
            }
            // The caption is followed by the member count over maxMembers.
            Text(
                stringResource(CoopTexts.MEMBERS_CAPTION) + " · " +
                    stringResource(CoopTexts.MEMBERS_COUNT, lobby.memberCount, lobby.maxMembers),
                style = MaterialTheme.typography.titleSmall,
            )
            // A member is marked as "you" when its userId equals currentUserId.
            lobby.members.forEach { MemberRow(it, isMe = it.userId == currentUserId) }
            Text(
                stringResource(CoopTexts.MEMBERS_MAP_NOTE),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only the host sees Start. It is enabled only when the lobby's canStart is true and
            // nothing is loading.
            if (lobby.isHost) {
                Button(
                    onClick = viewModel::start,
                    enabled = lobby.canStart && !state.isLoading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(CoopTexts.START)) }
            }
            // This optional hint shows for both host and members whenever the state carries one.
            state.startHintRes?.let {
                Text(stringResource(it), style = MaterialTheme.typography.bodySmall)
            }
            // Always enabled, whatever the lobby status or loading state.
            Button(onClick = onOpenMap, modifier = Modifier.fillMaxWidth()) { Text(stringResource(CoopTexts.OPEN_MAP)) }
            OutlinedButton(
                onClick = viewModel::leave,
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(CoopTexts.LEAVE)) }
            // The TTL note is shown only while the lobby reports itself open.
            if (lobby.isOpen) {
                Text(
                    stringResource(CoopTexts.TTL_NOTE),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun MemberRow(member: CoopMemberDto, isMe: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The label takes the leftover width, so the badges line up at the end.
        Text(member.label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        // Either the host flag or a role equal to ROLE_HOST earns the badge.
        if (member.isHost || member.role == CoopLobbyDto.ROLE_HOST) {
            Badge(stringResource(CoopTexts.HOST_BADGE), MaterialTheme.colorScheme.primaryContainer)
        }
        if (isMe) Badge(stringResource(CoopTexts.YOU_BADGE), MaterialTheme.colorScheme.secondaryContainer)
        // Shown only for members whose position is known.
        if (member.hasPosition) Badge(stringResource(CoopTexts.POSITION_BADGE), MaterialTheme.colorScheme.tertiaryContainer)
    }
}

@Composable
private fun Badge(text: String, color: Color) {
    // A small rounded chip tinted by the caller's container color.
    Surface(shape = MaterialTheme.shapes.small, color = color) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun Banner(text: String, color: Color, onDismiss: () -> Unit) {
    // The card takes the caller's container color. The row has start padding only, because the
    // close button supplies its own touch padding.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = color)) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // The close button calls onDismiss. It has no content description.
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = null) }
        }
    }
}
