// Host part, not app code: a JUnit listener that surefire runs before the tests (pom.xml) to install the
// host's stand-in providers, as a device's system would have them.
package ch.offgrid.android.host

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class InstallHostProviders : RunListener() {
    override fun testRunStarted(description: Description?) = AndroidKeyStoreStandIn.install()
}
