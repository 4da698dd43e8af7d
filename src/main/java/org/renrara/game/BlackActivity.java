package org.renrara.game;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import org.libsdl.app.SDLActivity;

/*
 * BlackActivity — the game activity for the Quest build.
 *
 * This activity:
 *
 *   • points SDL at the `main` library,
 *   • redirects to SetupActivity if game files or game code are missing,
 *   • exports the BLACK_* environment variables,
 *   • exposes document-picker helpers for the saved ISO,
 *   • handles the BODY_TRACKING runtime permission.
 *
 * Environment variables set before SDL starts:
 *
 *   BLACK_NATIVE_LIB_DIR   = applicationInfo.nativeLibraryDir
 *   BLACK_INTERNAL_DIR     = getFilesDir()
 *   BLACK_CACHE_DIR        = getCacheDir()
 *   TMPDIR                 = getCacheDir()
 *   BLACK_EXTERNAL_DIR     = getExternalFilesDir(null), if available
 *
 * Intent extras that start with "XBE_" or "BLACK_" are mirrored into
 * environment variables of the same name before SDL starts.
 *
 * ISOs are picked from inside the app and remembered across launches;
 * see pickIsoFd() below.
 */
public class BlackActivity extends SDLActivity {

    private static final int REQ_PICK_ISO = 4201;
    private static final String PERM_BODY_TRACKING = "com.oculus.permission.BODY_TRACKING";
    private static final int REQ_BODY_TRACKING = 4203;

    private volatile CountDownLatch pickLatch;
    private volatile int pickedFd = -1; // raw fd for OPEN_DOCUMENT result
    // 0 = not asked, 1 = granted, -1 = denied, 2 = pending
    private volatile int bodyPermState = 0;

    @Override
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    // ----- Saved-ISO helpers -----
    public int openSavedIsoFd() { return QuestStorage.openSavedIsoFd(this); }
    public String getSavedIsoName() { return QuestStorage.getSavedIsoName(this); }
    public void clearSavedIso() { QuestStorage.clearSavedIso(this); }

    /**
     * BODY_TRACKING permission state: 1 = granted, -1 = denied, 0 = not asked,
     * 2 = request pending.
     */
    public int bodyTrackingPermissionState() {
        if (checkSelfPermission(PERM_BODY_TRACKING) == PackageManager.PERMISSION_GRANTED) {
            bodyPermState = 1;
        }
        return bodyPermState;
    }

    /**
     * Starts the runtime permission dialog unless BODY_TRACKING is already
     * granted or a request is pending. The result arrives in
     * onRequestPermissionsResult and is reported by bodyTrackingPermissionState().
     */
    public void requestBodyTrackingPermission() {
        if (checkSelfPermission(PERM_BODY_TRACKING) == PackageManager.PERMISSION_GRANTED) {
            bodyPermState = 1;
            return;
        }
        if (bodyPermState == 2) {
            return; // already requested, dialog pending
        }
        bodyPermState = 2;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestPermissions(new String[] { PERM_BODY_TRACKING }, REQ_BODY_TRACKING);
                } catch (Exception e) {
                    Log.w("Black", "requestBodyTrackingPermission failed: " + e);
                    bodyPermState = -1;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_BODY_TRACKING) {
            boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            bodyPermState = granted ? 1 : -1;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Launches the Storage Access Framework picker and blocks until the
     * user selects a file. Returns a raw file descriptor, or -1 if the
     * user cancelled or the file could not be opened. The caller owns the
     * fd and must close it.
     *
     * The picked document's URI and name are saved so it can be reopened
     * on later launches (see saveIso).
     */
    public int pickIsoFd() {
        final CountDownLatch latch = new CountDownLatch(1);
        pickedFd = -1;
        pickLatch = latch;

        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    it.addCategory(Intent.CATEGORY_OPENABLE);
                    it.setType("*/*");
                    it.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                              | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(it, REQ_PICK_ISO);
                } catch (Exception e) {
                    Log.e("Black", "pickIsoFd could not start picker: " + e);
                    pickedFd = -1;
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }

        return pickedFd;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PICK_ISO) {
            int fd = -1;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    Log.w("Black", "takePersistableUriPermission failed: " + e);
                }

                // Open the picked document (works without All Files Access).
                ParcelFileDescriptor pfd = null;
                try {
                    pfd = getContentResolver().openFileDescriptor(uri, "r"); // read-only
                    if (pfd != null) {
                        fd = pfd.detachFd(); // ownership moves to caller

                        // name & uri saved so app can reopen on future starts.
                        String displayName = QuestStorage.queryDisplayName(this, uri);
                        QuestStorage.saveIso(this, uri, displayName);
                    }
                } catch (Exception e) {
                    Log.e("Black", "openFileDescriptor failed for picked ISO: " + e);
                }
            }
            pickedFd = fd;
            CountDownLatch latch = pickLatch;
            pickLatch = null;
            if (latch != null) latch.countDown();
            return; // consume, do not forward to SDL
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void main() {
        if (redirectedToSetup) {
            return;
        }
        super.main();
    }

    @Override
    protected void onDestroy() {
        CountDownLatch latch = pickLatch;
        pickLatch = null;
        if (latch != null) {
            latch.countDown();
        }
        super.onDestroy();
        if (redirectedToSetup) {
            // This instance only redirected to SetupActivity; end the process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private boolean redirectedToSetup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().getBooleanExtra("skip_setup", false)
                && QuestStorage.needsSetup(this)) {
            redirectedToSetup = true;
            super.onCreate(savedInstanceState);
            Intent setup = new Intent(this, SetupActivity.class);
            setup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle extras = getIntent().getExtras();
            if (extras != null) setup.putExtras(extras);
            startActivity(setup);
            finish();
            return;
        }

        // 1) Common environment variables.
        QuestStorage.exportCommonEnv(this);

        // 2) Extract the compiler assets when no current game code is present.
        if (!QuestStorage.hasCurrentGameCode(this)) {
            QuestStorage.extractCompilerAssets(this);
        }

        // 3) Mirror XBE_* / BLACK_* extras into the environment.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value == null) continue;
                if (key.startsWith("XBE_") || key.startsWith("BLACK_")) {
                    QuestStorage.setEnv(key, value.toString());
                }
            }
        }

        super.onCreate(savedInstanceState);
    }

}
