// Stand-in for ParcelFileDescriptor.detachFd, which Robolectric lacks: hands the open descriptor to the caller.
package stubs

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachFd : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int {
        val fd = getFd()
        // set(-1) also drops the cleaner that would close it later.
        FileDescriptor::class.java.getDeclaredMethod("set", Int::class.java).apply { isAccessible = true }.invoke(fileDescriptor, -1)
        return fd
    }
}
