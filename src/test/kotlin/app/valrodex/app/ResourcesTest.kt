/*
 * Checks under Robolectric, with a plain Application, that the resource ids compiled into R match
 * the ids the runtime table resolves by name, for one string and one drawable.
 */
package app.valrodex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun theResourceTableKeepsTheIdsOfTheFirstCommitsR() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // getIdentifier returns 0 for an unknown name, so a missing resource fails here as well.
        assertEquals(R.string.app_name, context.resources.getIdentifier("app_name", "string", context.packageName))
        assertEquals(R.drawable.ic_notification_tour, context.resources.getIdentifier("ic_notification_tour", "drawable", context.packageName))
    }
}
