/*
 * Ties the record button to header collapse and to recording requests.
 */
package app.soldaria.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.soldaria.recording.RecordIntent

/**
 * At collapsed 0.5 or more the button shows collapsed.
 */
@Composable internal fun RecordFabContent(collapsed: Float) = RecordFab(expanded = collapsed < 0.5f, onClick = remember { { RecordIntent.request() } })
