package app.soldaria.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.soldaria.R

/** Действия над записью. */
const val TOUR_MENU_GROUP = "tour"

/**
 * These ids are matched in TourMenuSheet's onPick, so renaming one here without changing it
 * there silences that action.
 */
const val TOUR_MENU_SHARE = "share"

const val TOUR_MENU_DELETE = "delete"

/**
 * Меню записи.
 *
 * Выбора нет, есть список действий. Пункт «поделиться» есть, только если передана его подпись.
 */
fun tourMenuSpec(
  title: String,
  shareLabel: String?,
  deleteLabel: String,
): SheetSpec = SheetSpec(
  title = title,
  groups =
    listOf(
      SheetGroup(
        id = TOUR_MENU_GROUP,
        choice = SheetChoice.ACTION,
        options =
          listOfNotNull(
            shareLabel?.let { SheetOption(id = TOUR_MENU_SHARE, label = it, icon = "link") },
            SheetOption(
              id = TOUR_MENU_DELETE,
              label = deleteLabel,
              icon = "trash",
              danger = true,
              // Отступ перед удалением нужен, только если над ним есть «поделиться».
              separated = shareLabel != null,
            ),
          ),
      ),
    ),
)

/** [onShare] не зовётся, когда шеринг недоступен, и меню его не предлагает. */
@Composable
fun TourMenuSheet(
  title: String,
  canShare: Boolean,
  deleteLabel: String,
  onShare: () -> Unit,
  onDelete: () -> Unit,
  onDismiss: () -> Unit,
) = OptionSheet(
  spec =
    tourMenuSpec(
      title = title,
      shareLabel = if (canShare) stringResource(R.string.record_tour_share) else null,
      deleteLabel = deleteLabel,
    ),
  selected = emptyMap(),
  onPick = { _, option ->
    // Сначала закрываем шторку, затем выполняем выбранное действие.
    onDismiss()
    when (option) {
      // Only these two ids trigger an action; any other option id just closes the sheet.
      TOUR_MENU_SHARE -> onShare()
      TOUR_MENU_DELETE -> onDelete()
    }
  },
  onDismiss = onDismiss,
)
