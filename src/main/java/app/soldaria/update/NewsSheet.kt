package app.soldaria.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import app.soldaria.BuildConfig
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.tracker.openInCustomTab
import app.soldaria.ui.PrimaryButton
import app.soldaria.ui.TertiaryButton
import app.soldaria.ui.webLanguage
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Date of the newest news entry already seen; while null, [rememberUnreadNews] reports nothing. */
val newsSeen = MutableStateFlow<String?>(null)

private val THUMB = 56.dp

/**
 * Shows news newer than the last seen entry in a bottom sheet, except while recording. Which step
 * to take comes from [newsStep].
 */
@Composable
fun NewsSheetHost(app: SoldariaApp, recording: Boolean) {
    val context = LocalContext.current
    val news = remember { NewsMemory(context) }
    val language = webLanguage(
        app.settings.lastAccount.language,
        stringResource(R.string.shared_language_tag),
    )
    val sheet = remember { mutableStateOf<List<NewsEntry>?>(null) }
    LaunchedEffect(recording) {
        if (recording || sheet.value != null) return@LaunchedEffect
        val (installed, lastOpened) = news.read()
        when (newsStep(BuildConfig.VERSION_CODE, installed, lastOpened)) {
            NewsStep.SEED -> news.write(BuildConfig.VERSION_CODE, LocalDate.now().toString())
            NewsStep.SKIP -> Unit
            NewsStep.FETCH -> {
                val wire = runCatching { app.apiClient.fetchNews(language) }.getOrNull() ?: return@LaunchedEffect
                val fresh = freshNews(wire, lastOpened!!)
                if (fresh.isEmpty()) news.write(BuildConfig.VERSION_CODE, null)
                else sheet.value = fresh
            }
        }
    }
    sheet.value?.let { entries ->
        val origin = app.serverUrl().trimEnd('/')
        val close = remember(news, entries) {
            { news.write(BuildConfig.VERSION_CODE, entries.first().date); sheet.value = null }
        }
        val all = remember(close, context, origin, language) {
            { close(); openInCustomTab(context, "$origin/$language/updates?from=app") }
        }
        NewsSheet(entries, origin, onDone = close, onAll = all)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewsSheet(entries: List<NewsEntry>, imageBase: String, onDone: () -> Unit, onAll: () -> Unit) {
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val close: (() -> Unit) -> Unit = remember(scope, state) {
        { then: () -> Unit -> scope.launch { state.hide() }.invokeOnCompletion { then() } }
    }
    ModalBottomSheet(onDismissRequest = onDone, sheetState = state) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .navigationBarsPadding(),
        ) {
            Text(stringResource(R.string.record_news_title), style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                entries.take(3).forEach { entry -> NewsRow(entry, imageBase) }
            }
            val more = entries.size - 3
            if (more > 0) {
                Text(
                    pluralStringResource(R.plurals.record_news_more, more, more),
                    Modifier.padding(start = THUMB + 14.dp, top = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(22.dp))
            PrimaryButton(remember(close, onDone) { { close(onDone) } }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.record_news_continue))
            }
            TertiaryButton(
                stringResource(R.string.record_news_all),
                remember(close, onAll) { { close(onAll) } },
                Modifier.fillMaxWidth().padding(top = 4.dp),
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun NewsRow(entry: NewsEntry, imageBase: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = imageBase + entry.thumb,
            contentDescription = null,
            modifier = Modifier.size(THUMB).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(start = 14.dp).weight(1f)) {
            Text(
                entry.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            entry.summary?.let {
                Text(
                    it,
                    Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * News entries newer than [newsSeen], wrapped with the [NewsMemory] in an [UnreadNews]. Empty while
 * nothing has been seen yet or the fetch failed.
 */
@Composable
fun rememberUnreadNews(app: SoldariaApp, language: String): UnreadNews {
    val context = LocalContext.current
    val memory = remember { NewsMemory(context) }
    val all = remember { mutableStateOf<List<NewsEntry>>(emptyList()) }
    LaunchedEffect(language) {
        memory.read()
        all.value = runCatching { app.apiClient.fetchNews(language) }.getOrNull().orEmpty()
    }
    val seen = newsSeen.collectAsState().value
    val fresh = seen?.let { freshNews(all.value, it) } ?: emptyList()
    return remember(fresh) { UnreadNews(fresh, memory) }
}
