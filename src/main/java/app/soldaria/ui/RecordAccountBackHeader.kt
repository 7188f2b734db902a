/*
 * Renders the account page header through StackBackHeader, with a title from a string resource,
 * collapsed passed through unchanged, and a back action that pops the navigation back stack.
 */
package app.soldaria.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import app.soldaria.R

/** Kopf der Kontoseite mit Zurück-Knopf. */
@Composable
internal fun RecordAccountBackHeader(navController: NavHostController, collapsed: Float) {
    StackBackHeader(
        onBack = { navController.popBackStack() },
        title = stringResource(R.string.record_account_title),
        collapsed = collapsed,
    )
}
