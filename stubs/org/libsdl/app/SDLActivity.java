/*
 * Stand-in for SDL's org.libsdl.app.SDLActivity, which is not on any registry. It holds only what
 * this project calls or overrides: onCreate loads each library from getLibraries() and runs main()
 * on its own thread, as SDL's game thread does; main() enters the native game.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SDLActivity extends Activity {

    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    /** Runs on the game thread; enters the native game's main in the loaded library. */
    protected void main() {
        nativeRunMain();
    }

    private native void nativeRunMain();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                main();
            }
        }, "SDLThread").start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
