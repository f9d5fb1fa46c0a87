/*
 * Renders a searchable, category-filtered list of service rows and ecosystem cards from a fixed
 * radar table and the ecosystems in DashboardUiState. The selected category and the search text
 * live in local remembered state, and both filtered lists are rebuilt from them on every
 * recomposition. Radar latencies are derived from the measured Turkey latency when it is present,
 * and a retry label calls back to start a new ping test unless one is already running.
 */
package ir.selvora.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.selvora.app.data.model.EcosystemDto
import ir.selvora.app.ui.components.BadgeStatus
import ir.selvora.app.ui.components.BadgeTone
import ir.selvora.app.ui.components.GamePingRow
import ir.selvora.app.ui.components.LtrText
import ir.selvora.app.ui.components.NitroCard
import ir.selvora.app.ui.theme.NitroColors
import ir.selvora.app.ui.viewmodel.DashboardUiState

/**
 * Each offset is added to the measured base latency; a null offset shows a status word instead of
 * a number. Category ids must equal the chip ids defined below, or an entry only appears under the
 * "all" chip.
 */
private val RADAR_ENTRIES = listOf(
    RadarEntry("gaming", "EA Sports FC 26", "مسیر مستقیم استانبول • 0% Loss", 16),
    RadarEntry("gaming", "Call of Duty: Warzone", "مسیر مستقیم استانبول • NAT Type 2", 20),
    RadarEntry("gaming", "Clash Royale & Brawl", "سوکت اختصاصی L4 پورت 9339", 3),
    RadarEntry("gaming", "Valorant & Riot Games", "ریلی مستقیم ترکیه • بدون پکت‌لاس", 6),
    RadarEntry("streaming", "Discord Voice & YouTube", "چت صوتی پایدار + استریم 4K", 0),
    RadarEntry("ai", "ChatGPT, Gemini & Claude", "رفع کامل خطای تحریم لوکیشن", null),
    RadarEntry("dev", "Docker, Gradle & Figma", "دانلود مستقیم SDK بدون خطای 403", null)
)

@Composable
fun EcosystemsScreen(
    uiState: DashboardUiState,
    onRunPingTest: () -> Unit
) {
    val scroll = rememberScrollState()
    val ecosystems = uiState.ecosystems
    // The "all" sentinel turns the category test off in both filters and must match the first chip
    // id.
    var selectedCategoryId by remember { mutableStateOf("all") }
    // Held with remember only, so the query lives only as long as this composable stays in
    // composition.
    var searchQuery by remember { mutableStateOf("") }

    // Null when no latency has been measured yet, which sends the display to the fixed fallback
    // branch below.
    val baseTurkeyMs = uiState.latency?.turkeyMs
    // The query is trimmed and lowercased once, so a whitespace-only query counts as empty and
    // every entry matches.
    val q = searchQuery.trim().lowercase()

    // A radar entry matches when its name or route text contains the query; for example "l4"
    // matches the Clash Royale row through the "L4" in its route text.
    val filteredRadar = RADAR_ENTRIES.filter { e ->
        val matchesCategory = selectedCategoryId == "all" || e.categoryId == selectedCategoryId
        val matchesQuery = q.isEmpty() ||
            e.name.lowercase().contains(q) ||
            e.routeText.lowercase().contains(q)
        matchesCategory && matchesQuery
    }
    // Cards are filtered by their dto.id rather than a category field, so a card appears under a
    // chip only when its id equals that chip id. The query can match the title or any single item.
    val visibleEcosystems = ecosystems.filter { dto ->
        val matchesCategory = selectedCategoryId == "all" || dto.id == selectedCategoryId
        val matchesQuery = q.isEmpty() ||
            dto.titleFa.lowercase().contains(q) ||
            dto.items.any { it.lowercase().contains(q) }
        matchesCategory && matchesQuery
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 18.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("رادار پینگ و سرویس‌ها", color = NitroColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            BadgeStatus("+۴۰٬۰۰۰ دامنه فعال", BadgeTone.EMERALD)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(NitroColors.surfaceCard)
                .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the field all remaining width, so the retry label keeps its natural
            // size.
            BasicTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = NitroColors.textPrimary),
                singleLine = true,
                cursorBrush = SolidColor(NitroColors.emerald),
                decorationBox = { inner ->
                    if (searchQuery.isEmpty()) {
                        // The placeholder checks the raw query, so a query of only spaces hides it
                        // even though the filters treat that query as empty. It is drawn before
                        // inner(), so the field's own text sits on top.
                        Text("جستجوی بازی، هوش مصنوعی یا ابزار...", color = NitroColors.textMuted, style = MaterialTheme.typography.bodyMedium)
                    }
                    inner()
                }
            )
            // The click is disabled while isPingBusy is set, so taps during a running test do not
            // call onRunPingTest again.
            Text(
                text = if (uiState.isPingBusy) "در حال تست..." else "تست مجدد",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = !uiState.isPingBusy, onClick = onRunPingTest)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = NitroColors.cyan,
                style = MaterialTheme.typography.labelLarge
            )
        }

        // Horizontal scrolling keeps all five chips reachable on narrow screens instead of
        // squeezing them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Tapping a chip sets selectedCategoryId, which recomposes the screen and refilters
            // both lists. Tapping the already-selected chip leaves it selected, because there is
            // no toggle back to "all".
            listOf("all" to "همه", "gaming" to "گیمینگ", "ai" to "هوش مصنوعی", "streaming" to "استریم", "dev" to "توسعه").forEach { (id, label) ->
                FilterChipItem(label = label, selected = selectedCategoryId == id, onClick = { selectedCategoryId = id })
            }
        }

        filteredRadar.forEach { entry ->
            val displayLatency = when {
                // A null offset always shows "ACTIVE", whether or not a base latency exists.
                entry.latencyOffsetMs == null ->
                    "ACTIVE"
                // With a base, the value is base plus offset, floored at 1 (base 40, offset 16
                // gives 56 ms; base 0, offset 0 gives 1 ms). Without a base, the offset plus 38 is
                // shown (offset 16 gives 54 ms).
                baseTurkeyMs != null ->
                    "${(baseTurkeyMs + entry.latencyOffsetMs).coerceAtLeast(1)} ms"
                else ->
                    "${entry.latencyOffsetMs + 38} ms"
            }
            GamePingRow(entry.name, entry.routeText, displayLatency, BadgeTone.EMERALD)
        }

        // When there is a query, the chips are narrowed to the matching items. If the card matched
        // only by its title, no items match, so ifEmpty falls back to the full list and the card
        // never shows an empty chip area.
        visibleEcosystems.forEach { dto ->
            val visibleItems = if (q.isEmpty()) dto.items else dto.items.filter { it.lowercase().contains(q) }.ifEmpty { dto.items }
            NitroCard(borderColor = NitroColors.borderSubtle, containerColor = NitroColors.surfaceCard, cornerRadius = 18.dp, contentPadding = 14.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(dto.titleFa, color = NitroColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    BadgeStatus("باز و فعال", BadgeTone.EMERALD, showDot = false)
                }
                // The subtitle and its spacer are added together, so a blank subtitle leaves no
                // extra gap.
                if (dto.subtitleFa.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(dto.subtitleFa, color = NitroColors.textMuted, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(10.dp))
                // FlowRow wraps the item chips onto new lines instead of letting them overflow the
                // card width.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    visibleItems.forEach { item ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(NitroColors.obsidianBg)
                                .border(1.dp, NitroColors.borderSubtle, RoundedCornerShape(10.dp))
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                        ) {
                            LtrText(item, color = NitroColors.textSecondary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // Trailing space keeps the last card clear of the bottom edge of the scroll.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * The chip is stateless: the caller owns the selection and passes it in. Being selected changes
 * the fill, the border, the text colour and the font weight together, and RoundedCornerShape(50)
 * gives it a pill shape.
 */
@Composable
internal fun FilterChipItem(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) NitroColors.violet else NitroColors.surfaceCard)
            .border(1.dp, if (selected) NitroColors.violet else NitroColors.borderSubtle, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Text(label, color = if (selected) NitroColors.textPrimary else NitroColors.textSecondary, style = MaterialTheme.typography.labelSmall, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

/**
 * A null latencyOffsetMs marks a row that shows a status word instead of a millisecond value.
 */
private data class RadarEntry(
    val categoryId: String,
    val name: String,
    val routeText: String,
    val latencyOffsetMs: Int?,
)
