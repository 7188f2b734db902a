package app.soldaria.tracker

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Öffnet [url] in einem Custom Tab über der App. */
fun openInCustomTab(context: Context, url: String) =
    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
