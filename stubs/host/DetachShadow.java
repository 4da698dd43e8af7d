/*
 * Host stand-in: Robolectric's ParcelFileDescriptor has no detachFd, and Android's own needs
 * libcore's FileDescriptor. This shadow (named in robolectric.properties) hands the caller its
 * own duplicate of the descriptor, through stubs/host.c, and closes the Java side.
 */
package host;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class DetachShadow extends ShadowParcelFileDescriptor {
    static {
        System.loadLibrary("host");
    }

    @Implementation
    protected int detachFd() {
        int fd = nativeDup(getFd());
        try {
            close();
        } catch (IOException ignored) {
        }
        return fd;
    }

    private static native int nativeDup(int fd);
}
