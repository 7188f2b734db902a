/*
 * Saves title and description through the view model when this leaves composition or a key
 * changes. Nothing is saved while the title is null.
 */
package app.soldaria.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun TourTextsDisposable(
    viewModel: TourViewModel,
    title: MutableState<String?>,
    description: MutableState<String?>,
) {
    DisposableEffect(viewModel, title, description) {
        onDispose {
            title.value?.let { viewModel.saveTexts(it, description.value) }
        }
    }
}
