package app.soldaria.ui

import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebView

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What one page of the web tab keeps between compositions, including its own view. */
class WebScreenState {
    var view: WebView? = null
    var wrapper: MutableContextWrapper? = null
    var url: String? = null
    var mounted = false
    var snapshotAtPause = false
    var snapshotFromScreen = false
    var releaseWhenDetached = false
    var snapshot: Bitmap? = null
    var scrollY = 0
    var mask = false
    var back = false
    /**
     * Only this field is Compose state; changes to the others do not recompose.
     */
    var failed by mutableStateOf(false)
    var header = HeaderState()
    internal var bridge: WebBridge? = null

    /** Recycles the snapshot, detaches and destroys the view and drops the wrapper. */
    fun release() {
        // After this the bitmap can no longer be drawn.
        snapshot?.recycle()
        snapshot = null
        view?.let { webView ->
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            // Loading about:blank clears the page before the view is destroyed.
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            webView.destroy()
        }
        view = null
        wrapper = null
    }
}
