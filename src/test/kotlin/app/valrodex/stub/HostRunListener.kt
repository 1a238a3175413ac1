package app.valrodex.stub

import app.valrodex.stub.android.AndroidKeyStoreStandIn
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** Prepares the JVM host before any test: the device keystore stand-in. */
class HostRunListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        AndroidKeyStoreStandIn.install()
    }
}
