/*
 * Shows a modal bottom sheet where the user picks an activity type for a new recording and then
 * hands it to the start callback. One saveable state holds the choice. The full-width auto tile
 * sets it to MIXED directly. The grid tiles go through toggledTourType, so tapping the selected
 * one falls back to MIXED. tourTypeColumns uses the measured width and font scale to lay out the
 * other types two per row or one per row. TourTypeTile draws each option as a selectable surface
 * that accessibility treats as a radio button.
 */
package app.soldaria.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.soldaria.R
import app.soldaria.data.TourType

/**
 * tourTypeColumns multiplies this by the font scale. For example, at 300dp and font scale 1.0,
 * (300 - 8) / 2 = 146 ≥ 135 gives two columns. At font scale 1.1 the threshold becomes 148.5, so
 * the grid falls back to one column.
 */
private val TILE_MIN_WIDTH = 135.dp
/**
 * Serves as the vertical spacing and the horizontal gap. Two columns share a single gap, so
 * tourTypeColumns subtracts it only once.
 */
private val TILE_GAP = 8.dp

/**
 * Spaltenzahl des Kachelrasters: zwei, wenn jede der beiden Kacheln nach
 * Abzug des Abstands mindestens [TILE_MIN_WIDTH] (mit Schriftskalierung)
 * breit ist, sonst eine.
 */
fun tourTypeColumns(availableWidth: Dp, fontScale: Float): Int =
  if ((availableWidth - TILE_GAP) / 2 >= TILE_MIN_WIDTH * fontScale) 2 else 1

/**
 * Tippen einer Kachel: Erneutes Tippen der gewählten Kachel kehrt zur
 * Automatik zurück, sonst wird die getippte Kachel gewählt.
 */
fun toggledTourType(current: TourType, tapped: TourType): TourType =
  if (current == tapped) TourType.MIXED else tapped

/**
 * Bottom-Sheet zur Wahl der Aktivität für eine neue Aufnahme; der Start-Knopf
 * übergibt die Wahl an [starten]. Die Auswahl übersteht Rotation und
 * Prozessneustart.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewTourSheet(schliessen: () -> Unit, starten: (TourType) -> Unit) {
  // Skipping the partially expanded state makes the sheet open fully.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  // MIXED is the starting value and also the fallback when the selected grid tile is tapped again.
  var tourType by rememberSaveable { mutableStateOf(TourType.MIXED) }

  // Swiping the sheet away or tapping outside calls only schliessen; starten is reached only
  // through the button below.
  ModalBottomSheet(onDismissRequest = schliessen, sheetState = sheetState) {
    // selectableGroup groups the radio-role tiles for accessibility. The scroll keeps every tile
    // reachable when the sheet is shorter than its content, such as with a large font.
    Column(
      Modifier
        .fillMaxWidth()
        .selectableGroup()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp)
        .navigationBarsPadding(),
      verticalArrangement = Arrangement.spacedBy(TILE_GAP),
    ) {
      Text(
        stringResource(R.string.record_new_tour_title),
        style = MaterialTheme.typography.headlineSmall,
      )
      Text(
        stringResource(R.string.record_new_tour_hint),
        modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
      )

      val autoSubtitle = stringResource(R.string.record_new_tour_auto_hint)
      // This tile assigns MIXED instead of toggling, so tapping it while it is selected leaves
      // MIXED selected.
      TourTypeTile(
        type = TourType.MIXED,
        subtitle = autoSubtitle,
        selected = tourType == TourType.MIXED,
        onClick = { tourType = TourType.MIXED },
        modifier = Modifier.fillMaxWidth(),
      )

      // maxWidth here is the width after the column's horizontal padding, and that value feeds the
      // column count.
      BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Spaltenzahl aus verfügbarer Breite und Schriftskalierung
        val columns = tourTypeColumns(maxWidth, LocalDensity.current.fontScale)
        Column(verticalArrangement = Arrangement.spacedBy(TILE_GAP)) {
          // MIXED is removed because it has its own tile above. chunked(columns) then splits the
          // rest into rows, and the last row is short when the count does not divide evenly.
          TourType.entries
            .filterNot { it == TourType.MIXED }
            .chunked(columns)
            .forEach { rowItems ->
              Row(
                horizontalArrangement = Arrangement.spacedBy(TILE_GAP),
                verticalAlignment = Alignment.Top,
              ) {
                rowItems.forEach { type ->
                  TourTypeTile(
                    type = type,
                    subtitle = null,
                    selected = tourType == type,
                    onClick = { tourType = toggledTourType(tourType, type) },
                    modifier = Modifier.weight(1f),
                  )
                }
                // The empty slots get weighted spacers so a lone last tile keeps the same width as
                // tiles in full rows. For example, five types in two columns give rows of 2, 2 and
                // 1, and the last row gets one spacer.
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
              }
            }
        }
      }

      // Passes whatever is selected when tapped, which is MIXED if no grid tile was chosen.
      PrimaryButton(
        { starten(tourType) },
        Modifier.fillMaxWidth().padding(top = 8.dp),
      ) {
        Text(stringResource(R.string.record_new_tour_start))
      }
      Spacer(Modifier.height(8.dp))
    }
  }
}

@Composable
private fun TourTypeTile(
  type: TourType,
  subtitle: String?,
  selected: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // When selected, the primary colour tints the background at 12% and the border at 70%. The
  // unselected border is transparent but still 1.5dp wide, so the tile size stays the same when
  // the selection changes.
  val accent = MaterialTheme.colorScheme.primary
  Surface(
    selected = selected,
    onClick = onClick,
    modifier = modifier.heightIn(min = if (subtitle != null) 64.dp else 58.dp)
      .semantics { role = Role.RadioButton },
    shape = RoundedCornerShape(14.dp),
    color = if (selected) accent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceContainerHigh,
    border = BorderStroke(1.5.dp, if (selected) accent.copy(alpha = 0.70f) else Color.Transparent),
  ) {
    Row(
      Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(
        Modifier
          .size(30.dp)
          .background(
            if (selected) PrimaryGradient else SolidBrush(Color.White.copy(alpha = 0.05f)),
            RoundedCornerShape(9.dp),
          ),
        contentAlignment = Alignment.Center,
      ) {
        // The label text beside the icon already names the type, so the icon has no description of
        // its own.
        Icon(
          painterResource(type.iconRes),
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = if (selected) Night else MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      Column(Modifier.padding(start = 10.dp)) {
        Text(
          stringResource(type.labelRes),
          // Silbentrennung, damit lange Bezeichnungen in schmalen Kacheln umbrechen
          style = MaterialTheme.typography.titleSmall.copy(hyphens = Hyphens.Auto),
          color = MaterialTheme.colorScheme.onSurface,
        )
        // Only the auto tile passes a subtitle, and that is why its minimum height above is 64dp
        // instead of 58dp.
        subtitle?.let {
          Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
      }
    }
  }
}

/**
 * Wraps a colour as a SolidColor brush, so the icon box's background call gets a brush in both the
 * selected and unselected branches.
 */
private fun SolidBrush(color: Color): SolidColor = SolidColor(color)
