package app.soldaria

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun packagedStringIsReadByItsRJavaId() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("de", context.getString(R.string.shared_language_tag))
    }
}
