package app.soldaria.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.soldaria.R

/**
 * The brand mark, drawn from the `ic_marke` drawable. Decorative: it has no content description.
 */
@Composable
fun BrandMark(modifier: Modifier = Modifier, size: Dp = 28.dp) {
    // No description here, because WordMark labels the whole row. Callers showing the mark alone
    // get no spoken label.
    Image(
        painter = painterResource(R.drawable.ic_marke),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

/** The brand mark followed by the "Soldaria" wordmark. */
@Composable
fun WordMark(modifier: Modifier = Modifier, brandSize: Dp = 28.dp, textColor: Color = Ink) {
    // The row is announced as a single "Soldaria" label.
    Row(modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "Soldaria" },
        horizontalArrangement = Arrangement.spacedBy(brandSize * 0.45f),
        verticalAlignment = Alignment.CenterVertically) {
        // Nudges the mark 1dp down against the text.
        BrandMark(modifier = Modifier.offset(y = 1.dp), size = brandSize)
        // A line height equal to the 17sp font size keeps the text box tight, so vertical
        // centering aligns the glyphs, not the padding, with the mark.
        Text("Soldaria", color = textColor, style = MaterialTheme.typography.titleLarge.copy(
            fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = sans,
            letterSpacing = (-0.02).em, lineHeight = 17.sp))
    }
}
