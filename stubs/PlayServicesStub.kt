/*
 * Stand-in for Google Play services' push registration, which FirebaseMessaging asks over Messenger
 * IPC and which Robolectric doesn't have: `PlayServicesStub().install(app)` makes the package
 * com.google.android.gms present and binds its registration service to a Messenger that hands each
 * app instance (FID) a token from [tokens] and drops it again on delete.
 */
package app.soldaria.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class PlayServicesStub {
    /** Registered tokens by app instance (FID). */
    val tokens = mutableMapOf<String, String>()

    fun install(app: Application): PlayServicesStub = apply {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = GMS
            longVersionCode = 250_000_000L
            applicationInfo = ApplicationInfo().apply { packageName = GMS }
        })
        val service = Handler(Looper.getMainLooper()) { request ->
            val ask = request.data.getBundle("data")!!
            val fid = ask.getString("appid")
            // Unlike Play services, which issues a token per sender and scope, only the FID picks
            // the token here: other request fields are ignored, and one FID keeps its token until
            // deleted.
            val answer = when {
                fid == null -> bundleOf("ack" to true) // a one-way setting (proxy_retention)
                ask.getString("delete") == "1" -> bundleOf("data" to bundleOf("unregistered" to tokens.remove(fid)))
                else -> bundleOf("data" to bundleOf("registration_id" to tokens.getOrPut(fid) { "$fid:${UUID.randomUUID()}" }))
            }
            request.replyTo.send(Message.obtain().apply { arg1 = request.arg1; data = answer })
            true
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GMS), ComponentName(GMS, "GmsCore"), Messenger(service).binder,
        )
    }

    private companion object {
        const val GMS = "com.google.android.gms"
    }
}
