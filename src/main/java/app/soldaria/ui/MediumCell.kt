/*
 * Grid cells for media. Thumbnail draws a cropped image of fixed height on a surface-coloured box,
 * with an optional video badge. MediumCell fills a Thumbnail from a local tour's MediumEntity,
 * using the view model's file as the image.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.soldaria.data.MediumEntity
import coil.compose.AsyncImage

/** Eine Zelle im Medien-Raster: Bild (zugeschnitten), bei Videos mit Abzeichen. */
@Composable
fun Thumbnail(url: Any?, label: String?, video: Boolean, height: Int, onClick: () -> Unit) {
    // The label is both the accessibility click label and the image's content description; a null
    // label leaves both unset.
    Box(
        Modifier.fillMaxWidth().height(height.dp)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .clickable(onClickLabel = label, onClick = onClick),
    ) {
        AsyncImage(model = url, contentDescription = label, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // Crop fills the whole cell, so the badge sits on top of the image at its bottom-end
        // corner.
        if (video) VideoBadge(Modifier.align(Alignment.BottomEnd).padding(6.dp))
    }
}

/** Ein Medium der lokalen Tour; Tippen öffnet es im Vollbild. */
@Composable
fun MediumCell(medium: MediumEntity, toPhoto: (String) -> Unit, viewModel: TourViewModel) =
    Thumbnail(viewModel.file(medium), medium.caption, medium.type == "video", 180) { toPhoto(medium.id) }
