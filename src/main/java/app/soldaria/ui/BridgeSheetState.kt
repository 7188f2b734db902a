package app.soldaria.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable chrome state: the bridge sheet currently shown, the header state, and two flags
 * published by the web page.
 */
class BridgeSheetState {
    /**
     * Null means no sheet is shown. Replace it through withPick results.
     */
    var sheet by mutableStateOf<BridgeSheet?>(null)

    var header by mutableStateOf(HeaderState())

    var webBack by mutableStateOf(false)

    var webMask by mutableStateOf(false)
}
