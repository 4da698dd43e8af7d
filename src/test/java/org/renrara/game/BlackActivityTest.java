/*
 * Robolectric tests of the game activity's launch path: the hand-off to setup when game files are
 * missing, compiler asset extraction, the disc picker, the body-tracking permission request, and
 * what reaches the native side, read back from the BlackNative log through Host. Each test builds
 * the activity with launch and answers the picker and permission request the way the system would.
 * It then waits for SDLThread to end before reading the log, because the native lines are written
 * from that thread.
 */
package org.renrara.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BlackActivityTest {
    /**
     * The permission that answerBodyTracking expects as the first entry of the activity's request.
     */
    private static final String BODY_TRACKING = "com.oculus.permission.BODY_TRACKING";

    /**
     * setup() drives create, start and resume, so the activity's launch logic has run by the time
     * the controller is returned.
     */
    private ActivityController<BlackActivity> launch(Intent intent) {
        return Robolectric.buildActivity(BlackActivity.class, intent).setup();
    }

    /**
     * Sets skip_setup. Without it, as the first test shows, a launch with no game files goes to
     * SetupActivity instead of the game path.
     */
    private static Intent game() {
        return new Intent(RuntimeEnvironment.getApplication(), BlackActivity.class)
                .putExtra("skip_setup", true);
    }

    /** Answers the body-tracking request as the system dialog would. */
    private static void answerBodyTracking(BlackActivity activity, int result) {
        // The request can come after other UI work, such as handling the picker result, so the
        // main looper is idled until a request exists instead of reading null.
        Host.idleUntil("the permission request",
                () -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BODY_TRACKING, request.requestedPermissions[0]);
        // Delivers the result straight to the activity with one grant entry, matching the single
        // requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { result });
    }

    /**
     * No skip_setup and no game files: the activity forwards XBE_LAUNCH to setup in a fresh task
     * and finishes.
     */
    @Test
    public void launchWithoutGameFilesRedirectsToSetup() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), BlackActivity.class)
                .putExtra("XBE_LAUNCH", "menu");
        BlackActivity activity = launch(launch).get();

        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                setup.getFlags());
        assertEquals("menu", setup.getStringExtra("XBE_LAUNCH"));
        assertTrue(activity.isFinishing());
        // SDLThread may already have started, so the test waits for it; the empty log then shows
        // no native call was made.
        Host.awaitThreadEnd("SDLThread");
        assertEquals("", Host.nativeLog());
    }

    @Test
    public void gameStartExportsEnvironmentAndEntersNativeGame() throws IOException {
        // XBE_TITLE and BLACK_MODE are expected back as "env NAME=value" lines in the native log.
        BlackActivity activity = launch(game().putExtra("XBE_TITLE", "4d530004")
                .putExtra("BLACK_MODE", 2)).get();

        // No game code yet, so the compiler assets are extracted before SDL starts.
        assertTrue(new File(activity.getFilesDir(), "compiler/abi.txt").isFile());
        // A 5000-byte disc, so the "5000 bytes" log line shows the native side saw the whole
        // picked file through its descriptor.
        File iso = Host.writeIso(activity, "black.iso", 5000);
        Host.answerPicker(activity, iso);
        answerBodyTracking(activity, PackageManager.PERMISSION_GRANTED);
        Host.awaitThreadEnd("SDLThread");

        String log = Host.nativeLog();
        assertTrue(log, log.contains("env BLACK_INTERNAL_DIR=" + activity.getFilesDir() + "\n"));
        assertTrue(log, log.contains("env TMPDIR=" + activity.getCacheDir() + "\n"));
        assertTrue(log, log.contains("env BLACK_EXTERNAL_DIR="
                + activity.getExternalFilesDir(null) + "\n"));
        assertTrue(log, log.contains("env XBE_TITLE=4d530004\n"));
        assertTrue(log, log.contains("env BLACK_MODE=2\n"));
        assertTrue(log, log.contains("disc black.iso: 5000 bytes\n"));
        // 0 is logged before the dialog and 1 after the grant; the teardown test shows a denial
        // arrives as -1.
        assertTrue(log, log.contains("body tracking permission 0\n"));
        assertTrue(log, log.contains("body tracking permission answered 1\n"));
        // The pick is remembered, with a persisted read grant, for the next launch.
        assertEquals(Uri.fromFile(iso), activity.getContentResolver()
                .getPersistedUriPermissions().get(0).getUri());
        // The saved name is the picked file's name, not the "game.iso" default.
        assertEquals("black.iso", activity.getSavedIsoName());
    }

    @Test
    public void savedIsoAndGrantedPermissionNeedNoQuestions() throws IOException {
        // The permission is granted and a disc saved before launch, so neither the picker nor the
        // permission request should appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BODY_TRACKING);
        File iso = Host.writeIso(RuntimeEnvironment.getApplication(), "saved.iso", 700);
        QuestStorage.saveIso(RuntimeEnvironment.getApplication(), Uri.fromFile(iso), "Saved.iso");

        BlackActivity activity = launch(game()).get();
        Host.awaitThreadEnd("SDLThread");

        String log = Host.nativeLog();
        // The log uses the saved name "Saved.iso", not the file's own name "saved.iso".
        assertTrue(log, log.contains("disc Saved.iso: 700 bytes\n"));
        assertTrue(log, log.contains("body tracking permission 1\n"));
        assertFalse(Host.pickerWaiting(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Destroying the activity while the picker waits releases it as a refusal, yet the permission
     * request still goes out and its denial reaches the game.
     */
    @Test
    public void teardownReleasesPickerAsRefusalAndDenialReachesGame() {
        ActivityController<BlackActivity> controller = launch(game());
        BlackActivity activity = controller.get();
        Host.idleUntil("the document picker", () -> Host.pickerWaiting(activity));
        controller.pause().stop().destroy();

        answerBodyTracking(activity, PackageManager.PERMISSION_DENIED);
        Host.awaitThreadEnd("SDLThread");
        String log = Host.nativeLog();
        // With no disc opened, the log falls back to the default name "game.iso".
        assertTrue(log, log.contains("disc game.iso: not opened\n"));
        assertTrue(log, log.contains("body tracking permission answered -1\n"));
        assertEquals(-1, activity.bodyTrackingPermissionState());
    }

    @Test
    public void cancelledPickGivesNoDescriptor() {
        BlackActivity activity = launch(game()).get();
        Host.answerPicker(activity, null);
        answerBodyTracking(activity, PackageManager.PERMISSION_GRANTED);
        Host.awaitThreadEnd("SDLThread");
        assertTrue(Host.nativeLog().contains("disc game.iso: not opened\n"));
        // A cancelled pick saves nothing, so there is no saved disc to reopen and -1 comes back.
        assertEquals(-1, activity.openSavedIsoFd());
    }
}
