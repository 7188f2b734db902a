/*
 * Renders a centered permission explainer from a PrimerCopy: an icon badge, a title, body text, an
 * optional checkmark list, then two full-width buttons stacked. Title, body, points and confirm
 * label are all string resource ids resolved here, so the composable keeps no state of its own,
 * and the caller decides what onConfirm and onDismiss do. Only the lower button's label is fixed
 * rather than taken from copy.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.soldaria.R

@Composable
fun PermissionPrimerContent(
  copy: PrimerCopy,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit,
  icon: ImageVector,
) {
  Column(
    Modifier.padding(horizontal = 24.dp, vertical = 26.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The 60dp circle gets a translucent fill of the same colour as the 28dp icon inside it; with
    // a null contentDescription the icon is skipped by screen readers, leaving the title to carry
    // the meaning.
    Box(
      Modifier.size(60.dp).clip(CircleShape).background(Sun.copy(alpha = 0.14f)),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        icon,
        contentDescription = null,
        Modifier.size(28.dp),
        tint = Sun,
      )
    }
    Spacer(Modifier.height(18.dp))
    Text(
      stringResource(copy.title),
      color = Ink,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.headlineSmall,
    )
    Spacer(Modifier.height(10.dp))
    Text(
      stringResource(copy.text),
      color = Muted,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodyMedium,
    )
    // With no points, the list and its 20dp top spacer are both left out, so the body text is
    // followed only by the 24dp gap before the buttons.
    if (copy.points.isNotEmpty()) {
      Spacer(Modifier.height(20.dp))
      Column(
        verticalArrangement = Arrangement.spacedBy(11.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        copy.points.forEach { point ->
          Row(verticalAlignment = Alignment.Top) {
            Icon(
              Icons.Outlined.Check,
              null,
              Modifier.size(17.dp),
              tint = Success,
            )
            Spacer(Modifier.width(10.dp))
            Text(
              stringResource(point),
              color = Muted,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
      }
    }
    Spacer(Modifier.height(24.dp))
    PrimaryButton(
      onConfirm,
      Modifier.fillMaxWidth(),
    ) { primerConfirmLabel(copy) }
    Spacer(Modifier.height(4.dp))
    // This label always comes from record_permission_later, whatever the copy holds.
    TertiaryButton(stringResource(R.string.record_permission_later), onDismiss, Modifier.fillMaxWidth())
  }
}

/**
 * Must be composable because stringResource can only be read during composition; it turns
 * copy.action into the confirm button's label.
 */
@Composable
private fun primerConfirmLabel(copy: PrimerCopy) = ButtonLabel(stringResource(copy.action))
