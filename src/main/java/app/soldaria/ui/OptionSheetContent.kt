/*
 * Renders a configurable choice sheet as a Material 3 modal bottom sheet, driven entirely by a
 * SheetSpec: a title with an optional reset button, an optional subtitle, groups of options, an
 * optional text field and note, and an optional confirm button. OptionSheet owns the sheet state
 * and a close action that animates the hide and then reports dismissal. It builds an
 * OptionSheetContent and calls its Content inside the sheet. Selection and text draft are hoisted:
 * the content only reads selected and text and reports changes through onPick and onText. Each
 * group is drawn by its choice kind: MULTI groups as filter chips, SINGLE groups as radio rows and
 * ACTION groups as tappable rows.
 */
package app.soldaria.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Sheet chrome around the options: title[+reset], the optional subtitle, the
 * scrollable list of groups and option rows, the text field, the note, and the
 * confirm button. The field draft and selected ids are passed in hoisted.
 */
private class OptionSheetContent(
  private val spec: SheetSpec,
  private val haptics: HapticFeedback,
  private val onConfirm: () -> Unit,
  private val close: () -> Unit,
  private val selected: Map<String, Set<String>>,
  private val onReset: () -> Unit,
  private val onPick: (groupId: String, optionId: String) -> Unit,
  private val text: String,
  private val onText: (String) -> Unit,
) {
  /**
   * Declared on ColumnScope so it can be called straight from ModalBottomSheet's content lambda,
   * which supplies that receiver; the weights below resolve against the Columns created inside.
   */
  @Composable
  fun ColumnScope.Content() {
    Column(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 24.dp)
        .navigationBarsPadding(),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          spec.title,
          style = MaterialTheme.typography.headlineSmall,
          modifier = Modifier.weight(1f),
        )
        // The reset button appears only when the spec has a reset label and spec.hasChoice reports
        // a choice in the current selection.
        if (spec.resetLabel != null && spec.hasChoice(selected)) TextButton(onReset) {
          ResetLabel(spec)
        }
      }
      // Copied into a local so the null check smart-casts it for the Text below.
      val subtitle = spec.subtitle
      if (subtitle != null) Text(
        text = subtitle,
        modifier = Modifier.padding(top = 2.dp),
        style = MaterialTheme.typography.bodySmall,
        color = Muted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(8.dp))

      // weight(1f) gives this scrolling column whatever height is left after the header and the
      // confirm button, so long option lists scroll while the button stays visible below them.
      Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        spec.groups.forEach { group ->
          val groupId = group.id
          if (group.label != null) Text(
            group.label,
            style = MaterialTheme.typography.labelMedium,
            color = Muted,
            modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
          )
          // A group with no entry in the map is drawn with nothing selected.
          val set = selected[groupId] ?: emptySet()
          // Reports the pick, then closes the sheet unless the group is MULTI or a confirm button
          // exists. For example, a SINGLE group in a spec without confirmLabel calls onPick and
          // then close, while MULTI chips leave the sheet open so several can be toggled.
          val select: (SheetOption) -> Unit = { option ->
            onPick(groupId, option.id)
            if (group.choice != SheetChoice.MULTI && spec.confirmLabel == null) close()
          }
          when (group.choice) {
            SheetChoice.MULTI -> FlowRow(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
              MultiOptions(group, set, haptics, select)
            }

            SheetChoice.SINGLE -> Column {
              group.options.forEach { option ->
                if (option.separated) HorizontalDivider(color = Ink.copy(alpha = 0.08f))
                // Feeds the row's selectable semantics, so accessibility services read the whole
                // row as a selected or unselected radio button.
                val on = option.id in set
                Row(
                  modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                      selected = on,
                      role = Role.RadioButton,
                      onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        select(option)
                      },
                    )
                    .padding(vertical = 8.dp),
                  verticalAlignment = Alignment.CenterVertically,
                  horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                  // With onClick null the radio is only visual; the selectable row takes the tap,
                  // so the row and the radio never handle it twice.
                  RadioButton(selected = option.id in set, onClick = null)
                  Column {
                    Text(option.label, style = MaterialTheme.typography.titleSmall)
                    if (option.detail != null) Text(
                      option.detail,
                      style = MaterialTheme.typography.bodySmall,
                      color = Muted,
                    )
                  }
                }
              }
            }

            SheetChoice.ACTION -> Column {
              group.options.forEach { option ->
                if (option.separated) HorizontalDivider(color = Ink.copy(alpha = 0.08f))
                // A non-null locked text disables the row: it gets no click modifier, is tinted
                // Muted, and the text is shown beneath the label.
                val locked = option.locked != null
                val rowClick = if (locked) Modifier else Modifier.clickable(
                  role = Role.Button,
                  onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                    select(option)
                  },
                )
                Row(
                  modifier = Modifier
                    .fillMaxWidth()
                    .then(rowClick)
                    .padding(vertical = 14.dp),
                  verticalAlignment = Alignment.CenterVertically,
                  horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                  // Locked takes precedence over danger, so an option that is both is drawn Muted.
                  val tint = when {
                    locked -> Muted
                    option.danger -> Danger
                    else -> Ink
                  }
                  // When sheetIcon yields null, the row shows no icon and the label starts at the
                  // row's edge.
                  sheetIcon(option.icon)?.let { vector ->
                    Icon(
                      imageVector = vector,
                      contentDescription = null,
                      tint = tint,
                      modifier = Modifier.size(22.dp),
                    )
                  }
                  Column {
                    Text(option.label, style = MaterialTheme.typography.titleSmall, color = tint)
                    if (option.locked != null) Text(
                      option.locked,
                      style = MaterialTheme.typography.bodySmall,
                      color = Muted,
                    )
                  }
                }
              }
            }
          }
        }
        // Read into a local so the null check smart-casts it for the field's settings below.
        val field = spec.textField
        if (field != null) {
          Spacer(Modifier.height(12.dp))
          val hint = field.hint
          // Input is cut to the first maxLength characters, so pasting 50 characters with
          // maxLength 40 keeps 40; a negative maxLength would make take throw. Lines of 0 or 1
          // give a single-line field; otherwise it grows from lines up to lines + 3, so lines = 3
          // means 3 to 6 lines.
          BrandField(
            value = text,
            onValueChange = { onText(it.take(field.maxLength)) },
            modifier = Modifier.fillMaxWidth(),
            label = { BrandFieldLabel(field) },
            placeholder = field.placeholder?.let { hintText -> { PlaceholderLabel(hintText) } },
            minLines = field.lines.coerceAtLeast(1),
            maxLines = if (field.lines <= 1) 1 else field.lines + 3,
          )
          if (hint != null) Text(
            hint,
            style = MaterialTheme.typography.bodySmall,
            color = Muted,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
          )
        }
        // The note sits inside the scrolling area, after the groups and the field.
        if (spec.note != null) Text(
          spec.note,
          style = MaterialTheme.typography.bodySmall,
          color = Muted,
          modifier = Modifier.padding(top = 16.dp),
        )
      }

      // onConfirm runs before close starts hiding, and the button's enabled state comes only from
      // spec.confirmEnabled.
      if (spec.confirmLabel != null) {
        Spacer(Modifier.height(20.dp))
        PrimaryButton(
          onClick = {
            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            onConfirm()
            close()
          },
          enabled = spec.confirmEnabled,
          modifier = Modifier.fillMaxWidth(),
        ) { PrimaryButtonLabel(spec) }
      }
      Spacer(Modifier.height(16.dp))
    }
  }
}

/**
 * The option sheet: a modal bottom sheet around [OptionSheetContent]. Closing from inside (a pick
 * without confirm button, or confirm) hides the sheet first and then calls [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OptionSheet(
  spec: SheetSpec,
  selected: Map<String, Set<String>>,
  onPick: (groupId: String, optionId: String) -> Unit,
  onDismiss: () -> Unit,
  onConfirm: () -> Unit = {},
  onReset: () -> Unit = {},
  text: String = "",
  onText: (String) -> Unit = {},
) {
  // Skipping the partial state makes the sheet open fully expanded and hide straight to closed.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  val scope = rememberCoroutineScope()
  // invokeOnCompletion runs onDismiss once the hide job ends, even if it is cancelled, so the
  // caller still learns of the dismissal.
  val close: () -> Unit = { scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() } }
  // Rebuilt on each recomposition with the current arguments and the haptics from
  // LocalHapticFeedback; it holds no state of its own, so nothing is lost by recreating it.
  val content = OptionSheetContent(
    spec, LocalHapticFeedback.current, onConfirm, close, selected, onReset, onPick, text, onText,
  )
  // Swipe, scrim and back dismissals go straight to onDismiss, because the sheet hides itself in
  // those cases; only closing from inside goes through close.
  ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = NightSurface) {
    with(content) { Content() }
  }
}

/**
 * Shown only after the reset label is checked to be non-null, so orEmpty just satisfies the
 * nullable type.
 */
@Composable
private fun ResetLabel(spec: SheetSpec) = Text(spec.resetLabel.orEmpty(), color = Sun)

/** One chip per option of a MULTI group, with its count when the spec gives one. */
@Composable
private fun FlowRowScope.MultiOptions(
  group: SheetGroup,
  selected: Set<String>,
  haptics: HapticFeedback,
  select: (SheetOption) -> Unit,
) = group.options.forEach { option ->
  FilterChip(
    selected = option.id in selected,
    onClick = {
      haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
      select(option)
    },
    label = { Text(option.count?.let { "${option.label} · $it" } ?: option.label) },
  )
}

@Composable
private fun BrandFieldLabel(field: SheetTextField) = Text(field.label)

@Composable
private fun PlaceholderLabel(text: String) = Text(text, color = Muted)

/**
 * Reached only when confirmLabel is non-null, so orEmpty never yields a blank label here.
 */
@Composable
private fun PrimaryButtonLabel(spec: SheetSpec) = Text(spec.confirmLabel.orEmpty(), style = MaterialTheme.typography.labelLarge)
