/*
 * Runs the app from its launcher activity through every activity it starts, doing the host's part.
 * It answers the document picker with -Diso, answers permission requests and setup prompts with
 * keys from -Dkeys, and writes a PNG of the setup screen to -Dscreen whenever that screen's state
 * changes. play() finds the launcher activity and loops on drive. drive runs one activity until it
 * starts another, which becomes the next to build, or until its BlackSetup and SDLThread threads
 * have ended; a null result ends the loop. The key queue, the last screen state and the shot
 * counter are shared across activities, so keys are used in order and screenshot numbers keep
 * counting up.
 */
package org.renrara.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the headset would, doing only the host's part; not part of the test run.
 * mvn -q test -Dtest=Play -Diso=game.iso -Dkeys=A,X,A,A -Dscreen=out/
 * The app's files dir is kept in target/play-files between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp")
public class Play {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String iso = System.getProperty("iso");
    private final String screen = System.getProperty("screen");
    /**
     * Filled once in play() and drained by nextKey across every activity.
     */
    private final Deque<String> keys = new ArrayDeque<>();
    /**
     * State string of the last saved screen; save skips drawing while it is unchanged.
     */
    private String lastScreen;
    /**
     * Counter that gives each PNG its two-digit prefix.
     */
    private int shots;

    @Test
    public void play() throws Exception {
        // Sends all log output, BlackNative lines included, to stdout.
        ShadowLog.stream = System.out;
        // For example, -Dkeys=A,X,A,A queues A, X, A, A. Empty entries are skipped, so an empty or
        // absent property queues nothing.
        for (String key : System.getProperty("keys", "").split(","))
            if (!key.isEmpty()) keys.add(key.trim());
        // Persistent copy of the files dir, so data and code built in one run are still there in
        // the next.
        File kept = new File("target/play-files").getAbsoluteFile();
        kept.mkdirs();
        File files = app.getFilesDir();
        // Removes the fresh files dir so the symbolic link can take its path.
        files.delete();
        Files.createSymbolicLink(files.toPath(), kept.toPath());
        if (screen != null) new File(screen).mkdirs();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The first launcher activity declared by this package.
        String name = app.getPackageManager().queryIntentActivities(
                launcher.setPackage(app.getPackageName()), 0).get(0).activityInfo.name;
        // Turns the query intent into an explicit launch of that class.
        Intent next = launcher.setClassName(app, name);
        // Each pass builds the activity named by the intent the previous one started, passing that
        // intent so its extras arrive.
        while (next != null) {
            System.out.println("play: start " + next.getComponent().getClassName());
            next = drive(Robolectric.buildActivity(Class.forName(next.getComponent()
                    .getClassName()).asSubclass(Activity.class), next).setup());
        }
    }

    /** Runs the activity until it starts another, which is returned, or its threads end. */
    private Intent drive(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        // getLastRequestedPermission keeps returning the same request, so the one already answered
        // is remembered by identity to avoid answering it twice.
        ShadowActivity.PermissionsRequest answered = null;
        // Prompt latch seen on the previous poll, compared below to tell when a prompt has
        // settled.
        Object seenPrompt = null;
        while (true) {
            // Sampled before the looper is drained, so tasks posted just before a thread ends
            // still run in this pass before drive returns.
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                    t.isAlive() && (t.getName().equals("BlackSetup")
                            || t.getName().equals("SDLThread")));
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Saving after every task records intermediate screens, not only the state once the
            // looper is idle.
            save(activity);
            while (!looper.isIdle()) {
                looper.runOneTask();
                save(activity);
            }
            if (Host.pickerWaiting(activity)) {
                System.out.println("play: picker answered with " + (iso == null ? "cancel" : iso));
                Host.answerPicker(activity, iso == null ? null : new File(iso));
                // Loops back so the looper runs the work that handles the picker result.
                continue;
            }
            ShadowActivity.PermissionsRequest request =
                    shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                // The system's permission dialog, answered like a prompt.
                answered = request;
                // Drops the permission request's own entries from the started-activity lists, so
                // the check below does not take it for the next activity.
                shadowOf(activity).getNextStartedActivityForResult();
                shadowOf(activity).getNextStartedActivity();
                // A, Enter or D-pad centre grants; any other key denies, including the B used once
                // the queue is empty.
                int key = nextKey();
                boolean allow = key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_ENTER
                        || key == KeyEvent.KEYCODE_DPAD_CENTER;
                // Granting in the shadow app as well lets later permission checks see the grant.
                if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] { allow ? PackageManager.PERMISSION_GRANTED
                                : PackageManager.PERMISSION_DENIED });
                continue;
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Returns when another activity was started or no worker thread is alive. The activity
            // is torn down only if it is finishing or its threads are done.
            if (started != null || !working) {
                if (activity.isFinishing() || !working) controller.pause().stop().destroy();
                return started;
            }
            // A prompt seen on two polls in a row has been drawn and waits for a key.
            Object prompt = activity instanceof SetupActivity ? Host.field(activity, "promptLatch") : null;
            // The 10 ms sleep between two polls gives the prompt time to be drawn before a key is
            // pressed.
            if (prompt != null && prompt == seenPrompt)
                Host.press(activity, nextKey());
            seenPrompt = prompt;
            Thread.sleep(10);
        }
    }

    /** The next key from -Dkeys, or B (a cancel) when none is left. */
    private int nextKey() throws ReflectiveOperationException {
        // For example, "A" resolves to KEYCODE_BUTTON_A. "ENTER" has no KEYCODE_BUTTON_ENTER
        // field, so it falls back to KEYCODE_ENTER.
        String name = keys.isEmpty() ? "B" : keys.poll();
        System.out.println("play: key " + name);
        for (String field : Arrays.asList("KEYCODE_BUTTON_" + name, "KEYCODE_" + name)) {
            try {
                return KeyEvent.class.getField(field).getInt(null);
            } catch (NoSuchFieldException e) {
                // Not a gamepad button; try the plain key.
            }
        }
        // A name matching neither field stops the run instead of sending a wrong key.
        throw new IllegalArgumentException("no such key: " + name);
    }

    /** Saves the setup screen as a PNG when its text, layout or checkbox changed. */
    private void save(Activity activity) throws Exception {
        View view = activity instanceof SetupActivity ? (View) Host.field(activity, "setupView") : null;
        // Nothing to save without -Dscreen, outside SetupActivity, or before the view is laid out,
        // since a zero-width bitmap cannot be made.
        if (screen == null || view == null || view.getWidth() == 0) return;
        StringBuilder state = new StringBuilder();
        for (String name : List.of("title", "stage", "primaryLabel", "secondaryLabel",
                "checkboxLabel", "checkboxChecked", "interactive"))
            state.append(Host.field(view, name)).append('|');
        float fraction = (Float) Host.field(view, "fraction");
        // Progress is saved as it passes 0, 50 and 100 percent.
        state.append(fraction < 0 ? Host.field(view, "detail") : Math.round(fraction * 100) / 50);
        if (state.toString().equals(lastScreen)) return;
        lastScreen = state.toString();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third shot at stage "RECOMPILATION COMPLETE" is saved as
        // 03-recompilation-complete.png.
        File png = new File(screen, String.format("%02d-%s.png", ++shots,
                Host.field(view, "stage").toString().toLowerCase().replaceAll("[^a-z0-9]+", "-")));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("play: screen " + png);
    }
}
