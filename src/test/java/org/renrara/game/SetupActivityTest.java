/*
 * Robolectric tests of SetupActivity's prompt-driven flow, which runs on its BlackSetup thread.
 * They cover forwarding straight to the game when nothing is missing, picking a disc, recompiling
 * game code and then playing or exiting by key or by touch. They also cover the non-interactive
 * progress meter, a cancelled pick and teardown while a prompt or the picker waits.
 * Host.awaitPrompt waits for both the prompt latch and the expected stage before each key, so no
 * key is pressed ahead of the prompt it answers. Touch points assume the 1280x720 layout that
 * drawScreen applies.
 */
package org.renrara.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static ActivityController<SetupActivity> start(Intent intent) {
        return Robolectric.buildActivity(SetupActivity.class, intent).setup();
    }

    /**
     * XBE_LAUNCH is set so that each test can check it is carried through to the game.
     */
    private Intent setup() {
        return new Intent(context, SetupActivity.class).putExtra("XBE_LAUNCH", "menu");
    }

    /**
     * The hand-off that ends every successful setup: an explicit BlackActivity launch in a cleared
     * task with skip_setup set and XBE_LAUNCH kept, after which setup finishes.
     */
    private static void assertStartsGame(SetupActivity activity) {
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlackActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                game.getFlags());
        assertTrue(game.getBooleanExtra("skip_setup", false));
        assertEquals("menu", game.getStringExtra("XBE_LAUNCH"));
        assertTrue(activity.isFinishing());
    }

    /** Lays the setup screen out at its logical 1280x720 size and draws it, as a frame does. */
    private static View drawScreen(SetupActivity activity) {
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.layout(0, 0, 1280, 720);
        view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Down and up at the same point and time, with no move in between.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void setupNotNeededForwardsToGame() throws IOException {
        File iso = Host.writeIso(context, "saved.iso", 10);
        QuestStorage.saveIso(context, Uri.fromFile(iso), "saved.iso");
        File libDir = new File(context.getCacheDir(), "lib");
        libDir.mkdirs();
        new File(libDir, "libblack_code.so").createNewFile();
        context.getApplicationInfo().nativeLibraryDir = libDir.getPath();

        SetupActivity activity = start(setup()).get();
        assertStartsGame(activity);
        // Setup forwards to the game without ever setting a content view.
        assertNull(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void firstRunPicksDiscBuildsGameCodeAndPlays() throws IOException {
        SetupActivity activity = start(setup()).get();
        Host.awaitPrompt(activity, "GAME DISC");
        // A on the GAME DISC prompt opens the document picker.
        Host.press(activity, KeyEvent.KEYCODE_BUTTON_A);
        Host.answerPicker(activity, Host.writeIso(context, "black.iso", 300_000));

        Host.awaitPrompt(activity, "RECOMPILE");
        assertFalse(activity.getPromptCheckboxValue());
        // X toggles the RECOMPILE checkbox, and D-pad centre then confirms the build.
        Host.press(activity, KeyEvent.KEYCODE_BUTTON_X);
        assertTrue(activity.getPromptCheckboxValue());
        Host.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);

        Host.awaitPrompt(activity, "RECOMPILATION COMPLETE");
        // With the checkbox on, the build log ends in "verified"; the touch test below leaves it
        // off and its log line has no such suffix.
        assertTrue(Host.nativeLog(), Host.nativeLog()
                .contains("setup built game code for arm64-v8a from 300000 bytes, verified\n"));
        String stamp = new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "Black.built.txt").toPath()));
        // The stamp starts with the ABI and the disc's byte count, here 300000.
        assertTrue(stamp, stamp.startsWith("arm64-v8a 300000 "));
        assertEquals("black.iso", activity.getSavedIsoName());
        assertFalse(QuestStorage.needsSetup(activity));

        // Enter takes the primary choice, PLAY, which hands off to the game.
        Host.press(activity, KeyEvent.KEYCODE_ENTER);
        Host.idleUntil("the game to start", () -> activity.isFinishing());
        assertStartsGame(activity);
    }

    /**
     * A disc saved beforehand skips the picker, so the first prompt is RECOMPILE.
     */
    @Test
    public void savedDiscBuildsByTouchAndExitFinishes() throws IOException {
        File iso = Host.writeIso(context, "saved.iso", 2000);
        QuestStorage.saveIso(context, Uri.fromFile(iso), "saved.iso");
        SetupActivity activity = start(setup()).get();

        Host.awaitPrompt(activity, "RECOMPILE");
        View screen = drawScreen(activity);
        // Two taps on the same point toggle the checkbox on and then off again.
        tap(screen, 540f, 546f); // the checkbox
        assertTrue(activity.getPromptCheckboxValue());
        tap(screen, 540f, 546f);
        assertFalse(activity.getPromptCheckboxValue());
        tap(screen, 600f, 618f); // BUILD

        Host.awaitPrompt(activity, "RECOMPILATION COMPLETE");
        assertTrue(Host.nativeLog().contains("from 2000 bytes\n"));
        screen = drawScreen(activity);
        // EXIT finishes setup without starting the game.
        tap(screen, 850f, 618f); // EXIT, right of PLAY
        Host.idleUntil("setup to finish", () -> activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressShowsMeterWithoutButtons() {
        SetupActivity activity = start(setup()).get();
        Host.awaitPrompt(activity, "GAME DISC");
        // A fraction of 0.5 switches the screen to a meter with no buttons, so it is no longer
        // interactive.
        activity.updateProgress("Black VR", "READING DISC", "1 of 2", 0.5f, "caption");
        assertEquals(0.5f, Host.screen(activity, "fraction"));
        assertEquals(false, Host.screen(activity, "interactive"));
        View screen = drawScreen(activity);
        tap(screen, 600f, 618f);
        // The touch answered nothing, so the prompt still waits for its key.
        Host.press(activity, KeyEvent.KEYCODE_BUTTON_B);
        Host.idleUntil("setup to finish", () -> activity.isFinishing());
        assertFalse(Host.pickerWaiting(activity));
    }

    @Test
    public void cancelledPickShowsMessageAndSetupFails() {
        SetupActivity activity = start(setup()).get();
        Host.awaitPrompt(activity, "GAME DISC");
        Host.press(activity, KeyEvent.KEYCODE_BUTTON_A);
        // A cancelled pick leads to a NOTICE prompt whose only choice is CLOSE.
        Host.answerPicker(activity, null);

        Host.awaitPrompt(activity, "NOTICE");
        assertEquals("CLOSE", Host.screen(activity, "primaryLabel"));
        // Back closes the notice and ends setup without a game hand-off or a saved disc.
        Host.press(activity, KeyEvent.KEYCODE_BACK);
        Host.idleUntil("setup to finish", () -> activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, activity.openSavedIsoFd());
    }

    @Test
    public void teardownReleasesWaitingPromptAndPickerAsRefusal() {
        ActivityController<SetupActivity> controller = start(setup());
        SetupActivity activity = controller.get();
        Host.awaitPrompt(activity, "GAME DISC");
        // Destroying the activity while a prompt waits releases it, so the setup thread ends and
        // reports the cancellation as 1.
        controller.pause().stop().destroy();
        Host.awaitThreadEnd("BlackSetup");
        assertEquals(1, activity.isSetupCancelled());
        assertFalse(Host.pickerWaiting(activity));

        controller = start(setup());
        SetupActivity picking = controller.get();
        Host.awaitPrompt(picking, "GAME DISC");
        // Space only toggles a checkbox, so on a prompt without one it leaves the prompt waiting.
        Host.press(picking, KeyEvent.KEYCODE_SPACE); // no checkbox: not an answer
        Host.press(picking, KeyEvent.KEYCODE_BUTTON_A);
        Host.idleUntil("the document picker", () -> Host.pickerWaiting(picking));
        // Destroying the activity while the picker is open releases it as a refusal, so the thread
        // ends without building any code.
        controller.pause().stop().destroy();
        Host.awaitThreadEnd("BlackSetup");
        assertFalse(Host.nativeLog().contains("setup built"));
    }
}
