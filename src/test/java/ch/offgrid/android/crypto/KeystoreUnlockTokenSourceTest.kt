/*
 * Checks the keystore-backed unlock token: it is 32 bytes long, two source instances return the
 * same token for one device id, and a different device id gives a different token.
 */
package ch.offgrid.android.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreUnlockTokenSourceTest {
    @Test fun tokenIsFixedPerDeviceAndDiffersBetweenDevices() {
        val a = byteArrayOf(1, 2, 3, 4, 5, 6)
        val b = byteArrayOf(1, 2, 3, 4, 5, 7)
        val first = KeystoreUnlockTokenSource().token(a)
        assertEquals(32, first.size)
        // A second source of the same install reads the same keystore key.
        assertArrayEquals(first, KeystoreUnlockTokenSource().token(a))
        // The two ids differ only in their last byte, 6 against 7, so the differing token can only
        // come from the device id.
        assertFalse(first.contentEquals(KeystoreUnlockTokenSource().token(b)))
    }
}
