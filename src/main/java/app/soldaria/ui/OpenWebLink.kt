/*
 * Acts on links from the app's web pages by turning each WebLink into a navigation route, a
 * sign-out, a Custom Tab or nothing. shareText passes a URL to the system share chooser.
 */
package app.soldaria.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.navigation.NavHostController

import app.soldaria.SoldariaApp
import app.soldaria.tracker.openInCustomTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Führt einen Link aus einer Web-Seite aus: Profile, Touren (im Player, zurück nach [back])
 * und die Kontoseite in der App, `soldaria://device/…` auf die Geräte-Screens, alles andere im Custom Tab.
 */
internal fun openWebLink(navController: NavHostController, context: Context, link: WebLink, back: String) {
    // Profile handles and tour ids are URI-encoded before they become path segments, so characters
    // such as a slash or a question mark cannot split the route. Tour links also carry back as the
    // back query parameter.
    when (link) {
        is WebLink.Profile -> navController.navigate("webprofile/" + Uri.encode(link.handle))
        is WebLink.Tour -> navController.navigate("player/" + Uri.encode(link.id) + "?back=" + back)
        WebLink.Account -> navController.navigate("account")
        is WebLink.Device -> when (val ziel = deviceTarget(link.uri)) {
            is DeviceTarget.Tour -> navController.navigate("tour/" + ziel.id)
            is DeviceTarget.ServerTour -> navController.navigate("servertour/" + ziel.id)
            DeviceTarget.Settings -> navController.navigate("device")
            // On the main thread: signing out releases the stored web views.
            DeviceTarget.SignOut -> (context.applicationContext as SoldariaApp).let { app ->
                app.appScope.launch(Dispatchers.Main) { signOut(app) }
            }
            // Unknown device links, Stay and SignedOut all leave the screen as it is.
            DeviceTarget.Unknown -> Unit
        }
        is WebLink.External -> openInCustomTab(context, link.url)
        WebLink.Stay, WebLink.SignedOut -> Unit
    }
}

/** Teilt [url] über den System-Dialog; [text] wird Titel, wenn er sichtbaren Text hat. */
fun shareText(context: Context, url: String, text: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
        // A title is added only for text that is not blank, so whitespace-only text adds no title.
        if (text.isNotBlank()) putExtra(Intent.EXTRA_TITLE, text)
    }
    // A null chooser title lets the system show its default heading.
    context.startActivity(Intent.createChooser(send, null))
}
