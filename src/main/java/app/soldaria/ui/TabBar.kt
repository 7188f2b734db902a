/*
 * Provides the bottom bar for the three top-level routes, the navigation call that switches
 * between them, and the slot above the tabs. TabBar only reports the tapped route. switchTab does
 * the navigation so that each tab's back stack is saved and restored. The recording slot takes its
 * text from the active recording, if there is one.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import app.soldaria.R
import app.soldaria.recording.ActiveRecording

/**
 * The order here is the order in the bar; the route strings must equal the navigation routes,
 * since TabBar compares them with the current route.
 */
private val TABS = listOf(
    Tab("tours", R.string.record_nav_tours, Icons.Filled.Map, Icons.Outlined.Map),
    Tab("discover", R.string.record_nav_discover, Icons.Filled.Explore, Icons.Outlined.Explore),
    Tab("profile", R.string.record_nav_profile, Icons.Filled.Person, Icons.Outlined.Person),
)

/** Die Tab-Leiste: Touren, Entdecken, Profil. */
@Composable
internal fun TabBar(route: String, onTab: (String) -> Unit) {
    NavigationBar(containerColor = NightBg, contentColor = Ink) {
        // An item is selected only when its route equals route exactly; any other route selects no
        // tab.
        TABS.forEach { tab ->
            val selected = tab.route == route
            // Items whose tab is not ready are disabled. The icon switches between its filled and
            // outlined form by selection, and it has no content description because the label
            // names it.
            NavigationBarItem(
                selected = selected,
                onClick = { onTab(tab.route) },
                enabled = tab.ready,
                icon = { Icon(if (selected) tab.iconSelected else tab.iconUnselected, null) },
                label = { Text(stringResource(tab.label)) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Sun, selectedTextColor = Sun, indicatorColor = NightSurface,
                    unselectedIconColor = Muted, unselectedTextColor = Muted,
                ),
            )
        }
    }
}

/** Wechselt zu einem Tab; jeder Tab behält seinen Zustand. */
internal fun switchTab(navController: NavHostController, route: String) {
    // Popping up to tours saves the stack being left, restoreState brings back the saved stack of
    // the target, and launchSingleTop avoids a second copy of a tab that is already on top.
    navController.navigate(route) {
        popUpTo("tours") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Über den Tabs: der Aufnahmeknopf oder, während einer Aufnahme, ihre Leiste mit dem Einklapp-Hinweis. */
@Composable
internal fun RecordingBarSlot(
    recording: ActiveRecording?,
    onRecord: () -> Unit,
    collapsed: Boolean,
    onCollapse: () -> Unit,
) {
    // The collapse hint shows only during a recording and only when collapsed is true; tapping it
    // calls onCollapse.
    Column(Modifier.fillMaxWidth().background(NightBg)) {
        if (recording != null && collapsed) {
            Text(
                stringResource(R.string.record_bar_collapse_hint),
                color = Muted,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onCollapse).padding(16.dp, 8.dp),
            )
        }
        // The whole row is one tap target for onRecord, both for starting a tour and for opening a
        // running recording.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onRecord).padding(16.dp, 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RecordDot(recording = recording != null, color = Ink)
            // The distance shows only once it is above zero: 0 m gives the plain recording text,
            // 120 m the text with the formatted distance.
            val text = when {
                recording == null -> stringResource(R.string.record_new_tour_start)
                recording.distanceM > 0 ->
                    stringResource(R.string.record_bar_recording, LocalFormats.current.distance(recording.distanceM))
                else -> stringResource(R.string.record_bar_recording_plain)
            }
            // weight(1f) takes the free space, pushing the open label to the end of the row.
            Text(text, color = Ink, modifier = Modifier.weight(1f))
            if (recording != null) Text(stringResource(R.string.record_bar_open), color = Sun)
        }
    }
}
