/*
 * Stand-in for Play's in-app update service: a Robolectric shadow of
 * `AppUpdateManagerFactory.create` that hands out Play's own `FakeAppUpdateManager`
 * (com.google.android.play:app-update). It answers "no update" until a test sets one on [fake],
 * e.g. `fake.setUpdateAvailable(code, AppUpdateType.FLEXIBLE)`. Registered for every test in
 * src/test/resources/robolectric.properties.
 */
package app.soldaria.stubs

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class PlayUpdateStub {
    companion object {
        /** The fake handed out last (one per app: UpdateGate asks once). */
        lateinit var fake: FakeAppUpdateManager

        /**
         * Unlike the library's factory, whose manager asks the Play Store, each call makes a new
         * fake and overwrites fake.
         */
        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).also { fake = it }
    }
}
