package org.renrara.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** What the Android host does for the tests and the start driver: run the UI thread, answer
 *  the document picker, press keys, and show the native stand-in's output. */
final class Host {
    private Host() {
    }

    /** Runs the UI thread until the condition holds, for at most ten seconds. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean promptWaiting(SetupActivity activity) {
        return field(activity, "promptLatch") != null;
    }

    /** The setup screen's field, e.g. "stage" or "fraction". */
    static Object screen(SetupActivity activity, String name) {
        return field(field(activity, "setupView"), name);
    }

    /** Waits for a prompt whose stage is given, as the user would before pressing a key. */
    static void awaitPrompt(SetupActivity activity, String stage) {
        idleUntil("prompt " + stage, () -> promptWaiting(activity)
                && stage.equals(screen(activity, "stage")));
    }

    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean pickerWaiting(Activity activity) {
        ShadowActivity.IntentForResult request =
                shadowOf(activity).peekNextStartedActivityForResult();
        return request != null && Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction());
    }

    /** Answers the waiting open-document request with the file, or cancels it when null. */
    static void answerPicker(Activity activity, File iso) {
        idleUntil("the document picker", () -> pickerWaiting(activity));
        ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // the same request, in the plain list
        if (iso == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(iso)));
        }
    }

    /** The native stand-in's output so far, one line each. */
    static String nativeLog() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BlackNative"))
            out.append(item.msg).append('\n');
        return out.toString();
    }

    /** Waits until the named thread of the app has ended. */
    static void awaitThreadEnd(String name) {
        idleUntil("thread " + name + " to end", () -> Thread.getAllStackTraces().keySet()
                .stream().noneMatch(t -> t.getName().equals(name) && t.isAlive()));
    }

    /** A small disc image with varied bytes, as a test's picked document. */
    static File writeIso(Context context, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + i / 7);
        File iso = new File(context.getCacheDir(), name);
        Files.write(iso.toPath(), bytes);
        return iso;
    }
}
