/*
 * Renders a two-tab support area: one tab opens, reads, replies to and closes support tickets, and
 * the other suggests sites or games and lists earlier suggestions. All data arrives read-only
 * through DashboardUiState, and every user action leaves through a callback. The screen itself
 * holds only local UI state: the active tab, unsent form text, and which ticket is expanded.
 * SupportScreen picks a pane from the tab state, and each pane keeps its own drafts and draws one
 * card per list item. Busy and submitting flags from the state disable the matching controls or
 * show them as loading.
 */
package ir.selvora.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.selvora.app.data.model.DomainRequestDto
import ir.selvora.app.data.model.SupportTicketDto
import ir.selvora.app.ui.components.BadgeStatus
import ir.selvora.app.ui.components.BadgeTone
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.components.TacticalButton
import ir.selvora.app.ui.components.TacticalButtonVariant
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState

/**
 * Stacks the header, the tab strip, the active pane and the links row in one vertically scrolling
 * column. The panes emit their cards straight into this column, so its 12.dp spacing separates
 * them. Because the panes use plain Column and forEach, every ticket and request is composed at
 * once rather than lazily.
 */
@Composable
fun SupportScreen(
    uiState: DashboardUiState,
    onRefresh: () -> Unit,
    onCreateTicket: (String, String, String) -> Unit,
    onReplyTicket: (Long, String) -> Unit,
    onCloseTicket: (Long) -> Unit,
    onSubmitDomainRequest: (String) -> Unit,
    onOpenUrl: (String) -> Unit
) {
    val scrollState = rememberScrollState()
    // Plain remember keeps the chosen tab only while this screen stays in composition, and it
    // starts on TICKETS each time the screen is entered. Switching tabs removes the other pane
    // from composition, so that pane's remembered drafts are discarded: the ticket subject,
    // message, department and expanded ticket, or the domain text.
    var activeSection by remember { mutableStateOf(SupportSection.TICKETS) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 18.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "پشتیبانی و درخواست دامنه",
                style = MaterialTheme.typography.titleMedium,
                color = NitroColors.textPrimary
            )
            IconButton(
                onClick = onRefresh,
                enabled = !uiState.isTicketsBusy && !uiState.isDomainRequestsBusy,
                modifier = Modifier.size(34.dp)
            ) {
                Icon(
                    Icons.Rounded.Refresh,
                    contentDescription = "تازه‌سازی",
                    tint = NitroColors.textSecondary
                )
            }
        }

        // The outer strip has 4.dp padding and a 14.dp corner, while the tabs inside use a 10.dp
        // corner, so the selected tab sits inset within the strip's border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(NitroColors.surfaceCard)
                .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Draws one tab per enum constant in declaration order, each weighted 1f, so two
            // constants split the strip in half. Tapping a tab writes activeSection, which
            // recomposes both the strip and the when below.
            SupportSection.entries.forEach { section ->
                val selected = (section == activeSection)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (selected) NitroColors.surfaceElevated else Color.Transparent
                        )
                        .border(
                            if (selected) 1.dp else 0.dp,
                            if (selected) NitroColors.borderStrong else Color.Transparent,
                            RoundedCornerShape(10.dp)
                        )
                        .clickable { activeSection = section }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = section.labelFa,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = if (selected) NitroColors.emerald else NitroColors.textMuted
                    )
                }
            }
        }

        // Exactly one pane is composed at a time. The when covers every SupportSection constant,
        // so adding a constant to the enum also needs a branch here.
        when (activeSection) {
            SupportSection.TICKETS -> TicketsPane(
                uiState = uiState,
                onCreateTicket = onCreateTicket,
                onReplyTicket = onReplyTicket,
                onCloseTicket = onCloseTicket
            )
            SupportSection.DOMAINS -> DomainRequestsPane(
                uiState = uiState,
                onSubmitDomainRequest = onSubmitDomainRequest
            )
        }

        // Each link is drawn only when its URL is not blank, and the URL is passed unchanged to
        // onOpenUrl. If all three are blank, the bordered row is still drawn, just empty.
        val links = uiState.links
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(NitroColors.surfaceCard)
                .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (links.telegramChannelUrl.isNotBlank()) {
                Text(
                    text = "کانال تلگرام",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = NitroColors.cyan,
                    modifier = Modifier.clickable { onOpenUrl(links.telegramChannelUrl) }
                )
            }
            if (links.telegramBotUrl.isNotBlank()) {
                Text(
                    text = "ربات تلگرام",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = NitroColors.emerald,
                    modifier = Modifier.clickable { onOpenUrl(links.telegramBotUrl) }
                )
            }
            if (links.telegramSupportUrl.isNotBlank()) {
                Text(
                    text = "آیدی پشتیبانی",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = NitroColors.textSecondary,
                    modifier = Modifier.clickable { onOpenUrl(links.telegramSupportUrl) }
                )
            }
        }

        // Adds extra room below the links row, on top of the column's spacing and its 6.dp
        // vertical padding.
        Spacer(modifier = Modifier.height(6.dp))
    }
}

/**
 * Draws the new-ticket form card, followed by either an empty placeholder or one card per ticket.
 * The subject, message, chosen department and expanded ticket id are local state here. The ticket
 * list and the submitting flag come from uiState.
 */
@Composable
private fun TicketsPane(
    uiState: DashboardUiState,
    onCreateTicket: (String, String, String) -> Unit,
    onReplyTicket: (Long, String) -> Unit,
    onCloseTicket: (Long) -> Unit
) {
    var subject by remember { mutableStateOf("") }
    // Department holds the English key handed to onCreateTicket, not the Persian chip label. It
    // starts at "technical" and is not reset after sending, so the next ticket keeps the last
    // chosen department.
    var department by remember { mutableStateOf("technical") }
    var message by remember { mutableStateOf("") }
    // 0L means no ticket is expanded. Only one id is held, so opening one card collapses whichever
    // card was open before.
    var expandedTicketId by remember { mutableLongStateOf(0L) }

    NitroCard(
        borderColor = NitroColors.borderSubtle,
        containerColor = NitroColors.surfaceCard,
        cornerRadius = 18.dp,
        contentPadding = 14.dp
    ) {
        Text(
            text = "ارسال تیکت جدید",
            style = MaterialTheme.typography.labelLarge,
            color = NitroColors.textPrimary
        )
        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair maps the key sent to onCreateTicket to the label shown on its chip. The
            // three chips share the row equally, and tapping one replaces department.
            listOf(
                "technical" to "فنی",
                "billing" to "مالی",
                "console" to "کنسول"
            ).forEach { (key, label) ->
                val selected = (department == key)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (selected) NitroColors.tintEmerald else NitroColors.obsidianBg)
                        .border(
                            1.dp,
                            if (selected) NitroColors.emerald else NitroColors.borderSubtle,
                            RoundedCornerShape(9.dp)
                        )
                        .clickable { department = key }
                        .padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = if (selected) NitroColors.emerald else NitroColors.textSecondary
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = subject,
            onValueChange = { subject = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("موضوع تیکت") },
            singleLine = true,
            shape = RoundedCornerShape(11.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = NitroColors.textPrimary,
                unfocusedTextColor = NitroColors.textPrimary,
                focusedContainerColor = NitroColors.obsidianBg,
                unfocusedContainerColor = NitroColors.obsidianBg,
                focusedBorderColor = NitroColors.emerald,
                unfocusedBorderColor = NitroColors.borderSubtle
            )
        )

        Spacer(modifier = Modifier.height(8.dp))
        // The message box shows two lines when empty and grows to four lines, scrolling its text
        // beyond that.
        OutlinedTextField(
            value = message,
            onValueChange = { message = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("متن پیام") },
            maxLines = 4,
            minLines = 2,
            singleLine = false,
            shape = RoundedCornerShape(11.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = NitroColors.textPrimary,
                unfocusedTextColor = NitroColors.textPrimary,
                focusedContainerColor = NitroColors.obsidianBg,
                unfocusedContainerColor = NitroColors.obsidianBg,
                focusedBorderColor = NitroColors.emerald,
                unfocusedBorderColor = NitroColors.borderSubtle
            )
        )

        Spacer(modifier = Modifier.height(10.dp))
        // The button shows its loading state from isTicketSubmitting, the same flag that disables
        // reply and close on every ticket card.
        TacticalButton(
            text = "ارسال تیکت",
            onClick = {
                onCreateTicket(subject, department, message)
                // Fields are cleared only when the input meets the minimum lengths
                if (subject.trim().length >= 3 && message.trim().length >= 5) {
                    // Worked case: a subject of " ab " trims to 2 characters, so both fields keep
                    // their text. A subject of "VPN" with the message "hello" (3 and 5 characters)
                    // clears both fields. No check runs before the callback, so it receives the
                    // raw, untrimmed text even when empty.
                    subject = ""
                    message = ""
                }
            },
            modifier = Modifier.fillMaxWidth(),
            variant = TacticalButtonVariant.EMERALD,
            isLoading = uiState.isTicketSubmitting,
            icon = Icons.AutoMirrored.Rounded.Send,
            height = 44.dp
        )
    }

    // With no tickets, a placeholder card takes the list's place so the pane never ends at the
    // form alone.
    if (uiState.tickets.isEmpty()) {
        NitroCard(
            borderColor = NitroColors.borderSubtle,
            containerColor = NitroColors.surfaceCard,
            cornerRadius = 16.dp,
            contentPadding = 14.dp
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    Icons.Rounded.ChatBubbleOutline,
                    contentDescription = null,
                    tint = NitroColors.cyan,
                    modifier = Modifier.size(18.dp)
                )
                Text(
                    text = "هیچ تیکتی ثبت نشده است.",
                    style = MaterialTheme.typography.labelSmall,
                    color = NitroColors.textSecondary
                )
            }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Tickets are drawn in uiState order with no keys. Each card learns whether it is
            // expanded by comparing its id with expandedTicketId.
            uiState.tickets.forEach { ticket ->
                val isExpanded = (expandedTicketId == ticket.id)
                TicketItemCard(
                    ticket = ticket,
                    expanded = isExpanded,
                    isSubmitting = uiState.isTicketSubmitting,
                    onToggleExpand = {
                        expandedTicketId = if (expandedTicketId == ticket.id) 0L else ticket.id
                    },
                    onReply = { body -> onReplyTicket(ticket.id, body) },
                    onClose = { onCloseTicket(ticket.id) }
                )
            }
        }
    }
}

/**
 * Shows one ticket as a collapsible card. The header row asks the parent to toggle expansion. When
 * expanded, the card lists every message and, unless the ticket is closed, adds a reply field with
 * send and close actions. Expansion is owned by TicketsPane, and only the reply draft lives here.
 */
@Composable
private fun TicketItemCard(
    ticket: SupportTicketDto,
    expanded: Boolean,
    isSubmitting: Boolean,
    onToggleExpand: () -> Unit,
    onReply: (String) -> Unit,
    onClose: () -> Unit
) {
    // The draft is keyed on ticket.id. Because the list has no keys, a card slot that shows a
    // different ticket after the list changes starts with an empty draft instead of carrying over
    // another ticket's text. The draft survives collapsing, because collapsing keeps the card in
    // composition.
    var replyText by remember(ticket.id) { mutableStateOf("") }

    // Only "answered" and "closed" get their own badge. Any other status string, including unknown
    // ones, falls through to the amber pending badge.
    val (statusTone, statusLabel) = when (ticket.status) {
        "answered" -> BadgeTone.EMERALD to "پاسخ داده شده"
        "closed" -> BadgeTone.MUTED to "بسته شده"
        else -> BadgeTone.AMBER to "در انتظار بررسی"
    }

    NitroCard(
        borderColor = if (expanded) NitroColors.borderStrong else NitroColors.borderSubtle,
        containerColor = NitroColors.surfaceCard,
        cornerRadius = 16.dp,
        contentPadding = 12.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleExpand),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = ticket.subject,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                color = NitroColors.textPrimary,
                fontWeight = FontWeight.Bold
            )
            BadgeStatus(statusLabel, statusTone, showDot = false)
        }

        if (expanded) {
            Spacer(modifier = Modifier.height(10.dp))

            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Messages appear in list order. isStaff picks the background, the border and the
                // sender label together: staff messages are green-tinted, and the user's own
                // messages use the plain background with a cyan name.
                ticket.messages.forEach { msg ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (msg.isStaff) NitroColors.tintEmerald else NitroColors.obsidianBg)
                            .border(
                                width = 1.dp,
                                color = if (msg.isStaff) NitroColors.emerald.copy(alpha = 0.45f) else NitroColors.borderSubtle,
                                shape = RoundedCornerShape(10.dp)
                            )
                            .padding(10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = if (msg.isStaff) "پشتیبانی پینگ‌راه" else "شما",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = if (msg.isStaff) NitroColors.emerald else NitroColors.cyan
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = msg.body,
                                style = MaterialTheme.typography.bodyMedium,
                                color = NitroColors.textPrimary
                            )
                        }
                    }
                }
            }

            // A closed ticket shows its history only, with no reply field and no close button. The
            // same "closed" string drives the muted badge above, so both checks must change
            // together.
            if (ticket.status != "closed") {
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = replyText,
                        onValueChange = { replyText = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("پاسخ شما") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = NitroColors.textPrimary,
                            unfocusedTextColor = NitroColors.textPrimary,
                            focusedContainerColor = NitroColors.obsidianBg,
                            unfocusedContainerColor = NitroColors.obsidianBg,
                            focusedBorderColor = NitroColors.emerald,
                            unfocusedBorderColor = NitroColors.borderSubtle
                        )
                    )
                    IconButton(
                        onClick = {
                            if (replyText.isNotBlank()) {
                                onReply(replyText)
                                replyText = ""
                            }
                        },
                        enabled = !isSubmitting
                    ) {
                        Icon(
                            Icons.AutoMirrored.Rounded.Send,
                            contentDescription = "ارسال پاسخ",
                            tint = NitroColors.emerald,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                // Closing calls onClose directly, with no confirmation step in this card.
                TextButton(
                    onClick = onClose,
                    enabled = !isSubmitting
                ) {
                    Text(
                        text = "بستن تیکت",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = NitroColors.textSecondary
                    )
                }
            }
        }
    }
}

/**
 * Draws the domain suggestion form, followed by either an empty placeholder or one card per
 * earlier request. It follows the same pattern as TicketsPane: a local draft, submission through a
 * callback, and list data and loading state from uiState.
 */
@Composable
private fun DomainRequestsPane(
    uiState: DashboardUiState,
    onSubmitDomainRequest: (String) -> Unit
) {
    var domainInput by remember { mutableStateOf("") }

    NitroCard(
        borderColor = NitroColors.borderSubtle,
        containerColor = NitroColors.surfaceCard,
        cornerRadius = 18.dp,
        contentPadding = 14.dp
    ) {
        Text(
            text = "پیشنهاد دامنه یا بازی جدید",
            style = MaterialTheme.typography.labelLarge,
            color = NitroColors.textPrimary
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "اگر وب‌سایت یا بازی خاصی با DNS باز نمی‌شود، آدرس آن را ثبت کنید تا بررسی و اضافه شود.",
            style = MaterialTheme.typography.labelSmall,
            color = NitroColors.textSecondary
        )

        Spacer(modifier = Modifier.height(10.dp))
        // Forces left-to-right layout for this field alone, so a domain typed on a right-to-left
        // screen keeps its label, cursor and text starting from the left. The rest of the pane
        // keeps the surrounding direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            OutlinedTextField(
                value = domainInput,
                onValueChange = { domainInput = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Domain / Game") },
                shape = RoundedCornerShape(11.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = NitroColors.textPrimary,
                    unfocusedTextColor = NitroColors.textPrimary,
                    focusedContainerColor = NitroColors.obsidianBg,
                    unfocusedContainerColor = NitroColors.obsidianBg,
                    focusedBorderColor = NitroColors.emerald,
                    unfocusedBorderColor = NitroColors.borderSubtle
                )
            )
        }

        Spacer(modifier = Modifier.height(10.dp))
        // The raw text goes to the callback, and the draft is cleared afterwards only if its
        // trimmed length is at least 3. For example, " ab " trims to 2 and stays, while "a.io" has
        // 4 and is cleared.
        TacticalButton(
            text = "ثبت درخواست دامنه",
            onClick = {
                onSubmitDomainRequest(domainInput)
                // The input is cleared only when it meets the minimum length
                if (domainInput.trim().length >= 3) domainInput = ""
            },
            modifier = Modifier.fillMaxWidth(),
            variant = TacticalButtonVariant.EMERALD,
            isLoading = uiState.isDomainSubmitting,
            height = 44.dp
        )
    }

    // With no requests, a placeholder card stands in for the list.
    if (uiState.domainRequests.isEmpty()) {
        NitroCard(
            borderColor = NitroColors.borderSubtle,
            containerColor = NitroColors.surfaceCard,
            cornerRadius = 16.dp,
            contentPadding = 14.dp
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    Icons.Rounded.Language,
                    contentDescription = null,
                    tint = NitroColors.cyan,
                    modifier = Modifier.size(18.dp)
                )
                Text(
                    text = "هیچ درخواست دامنه‌ای ثبت نشده است.",
                    style = MaterialTheme.typography.labelSmall,
                    color = NitroColors.textSecondary
                )
            }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Requests are drawn in uiState order, one card each, with nothing clickable on them.
            uiState.domainRequests.forEach { req ->
                DomainRequestRowCard(req)
            }
        }
    }
}

/**
 * Shows one request: the requested name in monospace left-to-right text, a status badge, and an
 * optional admin note. "added" maps to the green badge, "rejected" to the danger badge, and any
 * other status to the amber pending badge.
 */
@Composable
private fun DomainRequestRowCard(item: DomainRequestDto) {
    val (tone, label) = when (item.status) {
        "added" -> BadgeTone.EMERALD to "اضافه شده ✓"
        "rejected" -> BadgeTone.DANGER to "رد شده"
        else -> BadgeTone.AMBER to "در انتظار بررسی"
    }

    NitroCard(
        borderColor = NitroColors.borderSubtle,
        containerColor = NitroColors.surfaceCard,
        cornerRadius = 14.dp,
        contentPadding = 12.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name takes all width the badge leaves free, so a long domain wraps or shrinks on
            // the left side and the badge stays at the row's end.
            LtrText(
                text = item.domainOrGame,
                modifier = Modifier.weight(1f),
                color = NitroColors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                monospace = true
            )
            BadgeStatus(label, tone, showDot = false)
        }
        // The note is shown only when adminNote is non-null and not blank. Otherwise the card is
        // just the header row.
        item.adminNote?.let { note ->
            if (note.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = note,
                    style = MaterialTheme.typography.labelSmall,
                    color = NitroColors.textMuted
                )
            }
        }
    }
}

/**
 * Declaration order sets the tab order in SupportScreen, and labelFa is the text shown on each
 * tab.
 */
private enum class SupportSection(val labelFa: String) {
    TICKETS("تیکت پشتیبانی"),
    DOMAINS("درخواست دامنه"),
}

// Domain input field of the domain requests pane; the value is always written left to right.
@Composable
private fun DomainInputField(domainInputState: MutableState<String>) {
    var domainInput by domainInputState
    OutlinedTextField(
        value = domainInput,
        onValueChange = remember { { value: String -> domainInput = value } },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Ltr),
        placeholder = { Text("example.com") },
        singleLine = true,
        shape = RoundedCornerShape(11.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = NitroColors.textPrimary,
            unfocusedTextColor = NitroColors.textPrimary,
            focusedContainerColor = NitroColors.obsidianBg,
            unfocusedContainerColor = NitroColors.obsidianBg,
            focusedBorderColor = NitroColors.cyan,
            unfocusedBorderColor = NitroColors.borderSubtle,
        ),
    )

}
