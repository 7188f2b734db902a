package app.soldaria.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.OutlinedFlag
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.ui.graphics.vector.ImageVector

/** Maps option `icon` identifiers to Material icons; null for missing or unknown names. */
fun sheetIcon(name: String?): ImageVector? = when (name) {
    "camera" -> Icons.Outlined.PhotoCamera
    "pencil" -> Icons.Outlined.Edit
    "person" -> Icons.Outlined.Person
    "upload" -> Icons.Outlined.FileUpload
    "qr" -> Icons.Outlined.QrCode2
    "tag" -> Icons.Outlined.DriveFileRenameOutline
    "film" -> Icons.Outlined.Movie
    "flag" -> Icons.Outlined.OutlinedFlag
    "link" -> Icons.Outlined.Link
    "play" -> Icons.Outlined.PlayArrow
    "trash" -> Icons.Outlined.DeleteOutline
    else -> null
}
