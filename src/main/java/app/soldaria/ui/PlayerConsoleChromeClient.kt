/*
 * Forwards each JavaScript console message from the player page to the Android debug log under the
 * SoldariaPlayer tag.
 */
package app.soldaria.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Loggt das JS-Protokoll des Players. */
internal class PlayerConsoleChromeClient : WebChromeClient() {

    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.d("SoldariaPlayer", "${message.messageLevel()} ${message.message()} " +
            "(${message.sourceId()}:${message.lineNumber()})")
        // Returning true tells WebView that this client has handled the message.
        return true
    }
}
