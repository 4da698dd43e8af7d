/*
 * Host stand-in: under Robolectric, libcore's native setenv does nothing, so the BLACK_* and
 * XBE_* variables the app exports with Os.setenv would never reach the native code's getenv.
 * This shadow of libcore.io.Linux (named in robolectric.properties) sets them in the real
 * process environment through stubs/host.c; the rest of Robolectric's shadow stays as it is.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class EnvShadow extends ShadowLinux {
    static {
        System.loadLibrary("host");
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        nativeSetenv(name, value, overwrite);
    }

    private static native void nativeSetenv(String name, String value, boolean overwrite);
}
