// Stands in for the phone's owner prompt (BiometricPrompt: fingerprint or device credential), which the JVM
// Robolectric runs in cannot show: an Owner that is always present and vouches for every cipher it is handed.
// It is set into MainActivity.testOwner, the seam the app has for it.
package stubs

import javax.crypto.Cipher
import org.zenvirel.wallet.MainActivity
import org.zenvirel.wallet.Owner

class OwnerStandIn : Owner {
    override suspend fun present(): Boolean = true

    override suspend fun unlock(cipher: Cipher): Cipher = cipher
}

/** The device stand-ins in place before an activity starts: the keystore registered, [owner] set to vouch. */
fun installDevice(owner: Owner = OwnerStandIn()) {
    AndroidKeyStoreStandIn.install()
    MainActivity.testOwner = owner
}
