/*
 * Runs a one-time setup on a background thread while a custom-drawn full-screen view shows
 * progress, prompts and buttons. If no setup is needed, it forwards straight to BlackActivity. The
 * worker thread extracts assets, loads the native library and runs the native setup. The public
 * callback methods post work to the UI thread, and the blocking ones wait on a CountDownLatch, so
 * they are meant to run on that worker thread. Each latch is released by a key press, a touch, the
 * picker result or onDestroy. Flags shared between the two threads are volatile so each side sees
 * the other's writes.
 */
package org.renrara.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

// Full-screen activity for first-time setup. Renders progress and prompts
// while the native setup runs.
public class SetupActivity extends Activity {
    /**
     * Request code that lets onActivityResult tell the picker's result apart from any other
     * result, which goes to the superclass.
     */
    private static final int REQ_PICK_ISO = 4202;

    /**
     * Stays null when onCreate forwards without showing setup, and onDestroy relies on that to
     * skip killing the process.
     */
    private BlackSetupView setupView;

    /**
     * Set once in onDestroy and read by the worker thread, prompts and callbacks, so late answers
     * after teardown count as a refusal.
     */
    private volatile boolean cancelled = false;
    private volatile boolean launchedVr = false;
    /**
     * -1 means no file was obtained; it holds a detached descriptor only after a successful pick.
     */
    private volatile int pickedFd = -1;
    private volatile boolean promptResult = false;
    private volatile boolean promptCheckboxValue = false;
    /**
     * Non-null only while a picker request is waiting; the code that releases it nulls it first,
     * so each latch is counted down once at most.
     */
    private volatile CountDownLatch pickLatch;
    /**
     * Non-null only while a prompt is waiting; onKeyDown uses this to decide whether keys answer a
     * prompt.
     */
    private volatile CountDownLatch promptLatch;

    /**
     * Extras of the launching intent, forwarded to BlackActivity so it gets whatever the caller
     * passed in.
     */
    private Bundle launchExtras;

    /**
     * CLEAR_TASK with NEW_TASK replaces this task, so back cannot return to setup, and skip_setup
     * tells BlackActivity not to loop back here.
     */
    private void launchVrAndFinish() {
        launchedVr = true;
        Intent intent = new Intent(SetupActivity.this, BlackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (launchExtras != null)
            intent.putExtras(launchExtras);
        intent.putExtra("skip_setup", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before the needsSetup check so that both the direct forward and the post-setup
        // launch pass on the same extras.
        launchExtras = getIntent().getExtras();

        // If setup isn't needed, go straight to BlackActivity without showing
        // the setup screen.
        if (!QuestStorage.needsSetup(this)) {
            launchVrAndFinish();
            return;
        }

        // Setup can run for a long time without input, so the screen is held on until it succeeds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        QuestStorage.exportCommonEnv(this);

        setupView = new BlackSetupView(this);
        setContentView(setupView);

        // Setup runs off the UI thread because it blocks, both in native code and while waiting on
        // the prompt and picker latches.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    QuestStorage.extractCompilerAssets(SetupActivity.this);
                    // The library is loaded only here, after the assets are extracted. Catching
                    // Throwable also covers link errors from loading, so any failure ends in
                    // finish() instead of a crash.
                    System.loadLibrary("main");
                    success = nativeRunSetup();
                } catch (Throwable t) {
                    Log.e("Black", "nativeRunSetup failed", t);
                }
                // A successful native run still counts as failed if the activity was destroyed
                // meanwhile, since nothing would be left to show the prompt.
                final boolean ok = success && !cancelled;
                if (ok) {
                    // Setup is done; stop keeping the screen on while the prompt waits.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                    // Blocks this thread until the user picks PLAY (true) or EXIT (false);
                    // onDestroy also releases it, returning false.
                    boolean launchVr = showPrompt("Black VR", "RECOMPILATION COMPLETE",
                            "Black VR is ready to play.",
                            "PLAY", "EXIT");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // cancelled is checked again because the activity may have been torn
                            // down between the prompt returning and this runnable running.
                            if (launchVr && !cancelled)
                                launchVrAndFinish();
                            else
                                finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        }, "BlackSetup").start();
    }

    @Override
    protected void onDestroy() {
        // Set before the latches are released so any thread they wake already sees the
        // cancellation and returns failure.
        cancelled = true;
        // Each latch is read into a local and the field is cleared before countDown, matching
        // resolvePrompt and onActivityResult, so two paths cannot both release it.
        CountDownLatch pl = pickLatch;
        pickLatch = null;
        if (pl != null)
            pl.countDown();
        CountDownLatch prl = promptLatch;
        promptLatch = null;
        if (prl != null)
            prl.countDown();
        super.onDestroy();
        // Kill the process once the setup screen is finishing so the next
        // launch starts from a fresh process.
        if (isFinishing() && setupView != null)
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ---- Setup callbacks ----

    public int isSetupCancelled() {
        // Returned as 1 or 0 rather than a boolean.
        return cancelled ? 1 : 0;
    }

    // Opens the previously saved ISO and returns its file descriptor.
    public int openSavedIsoFd() {
        // Delegates to QuestStorage; the descriptor it returns is produced there.
        return QuestStorage.openSavedIsoFd(this);
    }

    public String getSavedIsoName() {
        return QuestStorage.getSavedIsoName(this);
    }

    public void clearSavedIso() {
        QuestStorage.clearSavedIso(this);
    }

    // Launch the system file picker and block the setup thread until it returns.
    public int pickIsoFd() {
        // pickedFd is reset before the latch is published, so a failure path that leaves it alone
        // still yields -1 rather than an earlier pick.
        final CountDownLatch latch =
                new CountDownLatch(1);
        pickedFd = -1;
        pickLatch = latch;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // The outcome arrives in onActivityResult, which stores the descriptor and
                    // counts the latch down.
                    startActivityForResult(intent, REQ_PICK_ISO);
                } catch (Exception e) {
                    Log.e("Black", "pickIsoFd could not start picker: " + e);
                    pickedFd = -1;
                    latch.countDown();
                }
            }
        });
        try {
            // Returns -1 if the picker could not start, the user cancelled, opening failed, the
            // thread was interrupted or the activity was destroyed.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        return pickedFd;
    }

    /**
     * Posts to the UI thread and returns at once. The view is set non-interactive with no
     * secondary or checkbox, so only a fraction of zero or more shows the meter. Repeated
     * identical calls do not redraw, because setState skips unchanged state.
     */
    public void updateProgress(final String title, final String stage,
            final String detail, final float fraction,
            final String primary) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupView.setState(title, stage, detail, fraction, primary, null, null,
                        false, false);
            }
        });
    }

    public boolean showPrompt(String title, String stage, String detail,
            String primary, String secondary) {
        return showPromptWithCheckbox(title, stage, detail, primary, secondary,
                null, false);
    }

    /**
     * A fraction of -1 selects the prompt layout in onDraw. The call blocks until resolvePrompt or
     * onDestroy releases the latch and returns true only if the primary choice was made and the
     * activity is still alive. The checkbox state is read afterwards through
     * getPromptCheckboxValue.
     */
    public boolean showPromptWithCheckbox(final String title, final String stage,
            final String detail, final String primary,
            final String secondary, final String checkbox,
            final boolean checked) {
        final CountDownLatch latch =
                new CountDownLatch(1);
        // Result and checkbox value are reset before the latch is published so a stale answer from
        // an earlier prompt is never returned.
        promptResult = false;
        promptCheckboxValue = checked;
        promptLatch = latch;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupView.setState(title, stage, detail, -1.0f, primary, secondary,
                        checkbox, checked, true);
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return promptResult && !cancelled;
    }

    /**
     * Starts at the checked value passed in and follows every toggle made while the prompt was
     * shown.
     */
    public boolean getPromptCheckboxValue() {
        return promptCheckboxValue;
    }

    /**
     * With a null secondary label only one button is drawn, so this blocks until it is pressed or
     * the activity ends; the answer is discarded.
     */
    public void showMessage(String title, String detail) {
        showPrompt(title, "NOTICE", detail, "CLOSE", null);
    }

    // ---- Modal prompt (synchronous from the setup thread's perspective) ----

    private void resolvePrompt(boolean ok) {
        // Null means no prompt is pending, which makes extra taps or key presses after the first
        // answer do nothing.
        CountDownLatch latch = promptLatch;
        if (latch == null)
            return;
        // The result is written before countDown, and the latch gives the waiting thread a
        // happens-before edge, so it reads this value.
        promptResult = ok;
        promptLatch = null;
        latch.countDown();
    }

    // ---- Activity result for ACTION_OPEN_DOCUMENT ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any outcome of the pick request releases the waiting setup thread, with -1 unless a
        // descriptor was opened.
        if (requestCode == REQ_PICK_ISO) {
            int fd = -1;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    // A persistable grant keeps access to the saved document on later launches; if
                    // it fails, the file is still opened for this run.
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    Log.w("Black", "takePersistableUriPermission failed: " + e);
                }
                try {
                    android.os.ParcelFileDescriptor pfd =
                            getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        // detachFd hands the raw descriptor to the caller of pickIsoFd, and the
                        // ParcelFileDescriptor no longer owns or closes it.
                        fd = pfd.detachFd();
                        // The choice is saved only after the file opened, so a document that
                        // cannot be read is not remembered.
                        QuestStorage.saveIso(this, uri,
                                QuestStorage.queryDisplayName(this, uri));
                    }
                } catch (Exception e) {
                    Log.e("Black", "openFileDescriptor failed: " + e);
                }
            }
            pickedFd = fd;
            CountDownLatch latch = pickLatch;
            pickLatch = null;
            if (latch != null)
                latch.countDown();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---- Input: route FACE/BACK to a pending prompt ----

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are mapped only while a prompt is pending; otherwise, and for unmapped keys,
        // default handling applies, including back closing the activity.
        if (promptLatch != null) {
            if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                resolvePrompt(true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BACK) {
                resolvePrompt(false);
                return true;
            }
            // X or Space toggles only when a checkbox is shown; otherwise the key falls through to
            // the superclass.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_X || keyCode == KeyEvent.KEYCODE_SPACE) {
                if (setupView != null && setupView.hasCheckbox()) {
                    setupView.toggleCheckbox();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---- Views ----

    private native boolean nativeRunSetup();

    /**
     * Draws everything in a fixed 1280x720 logical space that onDraw scales evenly and centres.
     * The scale and offsets it stores are reused to map touches back into that space. Drawing also
     * records the button and checkbox rectangles that onTouchEvent hit-tests.
     */
    private final class BlackSetupView extends View {
        private static final float LOGICAL_W = 1280f;
        private static final float LOGICAL_H = 720f;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String title = "BLACK VR";
        private String stage = "INITIALIZING";
        private String detail = "";
        /**
         * Zero or more selects the progress layout with a meter; a negative value selects the
         * prompt layout with wrapped text and buttons.
         */
        private float fraction = -1.0f;
        private String primaryLabel = null;
        private String secondaryLabel = null;
        private String checkboxLabel = null;
        private boolean checkboxChecked = false;
        private boolean interactive = false;

        private final RectF primaryRect = new RectF();
        private final RectF secondaryRect = new RectF();
        private final RectF checkboxRect = new RectF();
        /**
         * 0 is none, 1 the primary button, 2 the secondary button and 3 the checkbox, matching the
         * hit codes in onTouchEvent.
         */
        private int pressedButton = 0;
        private float scale = 1.0f;
        private float offsetX = 0f;
        private float offsetY = 0f;
        /**
         * Built lazily on the first draw and kept, since it never depends on state.
         */
        private Bitmap backdropBitmap = null;
        private LinearGradient titleShader = null;
        private LinearGradient meterShader = null;

        /**
         * Each path is tried in order, and the given system default is used if none can be loaded.
         */
        private final Typeface boldFace = loadFace(new String[] {
                "/system/fonts/SourceSansPro-Bold.ttf",
                "/system/fonts/DroidSans-Bold.ttf"
        }, Typeface.DEFAULT_BOLD);
        private final Typeface regularFace = loadFace(new String[] {
                "/system/fonts/SourceSansPro-SemiBold.ttf",
                "/system/fonts/SourceSansPro-Regular.ttf"
        }, Typeface.SANS_SERIF);

        BlackSetupView(Context context) {
            super(context);
        }

        /**
         * A path that is missing or fails to load is skipped silently, so the result is never null
         * as long as the fallback is not.
         */
        private Typeface loadFace(String[] paths, Typeface fallback) {
            for (String path : paths) {
                File file = new File(path);
                if (file.isFile()) {
                    try {
                        return Typeface.createFromFile(file);
                    } catch (Exception ignored) {
                    }
                }
            }
            return fallback;
        }

        /**
         * Null-safe equality: two nulls are equal, and a null never equals a non-null.
         */
        private boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }

        /**
         * Nulls are normalized before comparing, so a null title equals the stored default.
         * Identical state returns without a redraw. Any real change clears pressedButton so a
         * highlight from the previous screen does not carry over.
         */
        void setState(String title, String stage, String detail, float fraction,
                String primary, String secondary, String checkbox,
                boolean checked, boolean interactive) {
            if (title == null)
                title = "BLACK VR";
            if (stage == null)
                stage = "";
            if (detail == null)
                detail = "";
            if (same(this.title, title) && same(this.stage, stage)
                    && same(this.detail, detail) && this.fraction == fraction
                    && same(primaryLabel, primary) && same(secondaryLabel, secondary)
                    && same(checkboxLabel, checkbox)
                    && checkboxChecked == checked
                    && this.interactive == interactive)
                return;

            this.title = title;
            this.stage = stage;
            this.detail = detail;
            this.fraction = fraction;
            primaryLabel = primary;
            secondaryLabel = secondary;
            checkboxLabel = checkbox;
            checkboxChecked = checked;
            this.interactive = interactive;
            pressedButton = 0;
            invalidate();
        }

        boolean hasCheckbox() {
            // An empty label counts as no checkbox, and a checkbox is never active outside a
            // prompt.
            return interactive && checkboxLabel != null && !checkboxLabel.isEmpty();
        }

        void toggleCheckbox() {
            if (!hasCheckbox())
                return;
            checkboxChecked = !checkboxChecked;
            // Copying the state into the activity field lets the setup thread read it through
            // getPromptCheckboxValue after the prompt resolves.
            promptCheckboxValue = checkboxChecked;
            invalidate();
        }

        private String upper(String value) {
            return value == null ? "" : value.toUpperCase(java.util.Locale.US);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int viewW = getWidth();
            int viewH = getHeight();
            if (viewW <= 0 || viewH <= 0)
                return;

            canvas.drawColor(Color.rgb(4, 7, 6));
            // The uniform fit keeps the aspect ratio, with letterboxing. For a 1920x1200 view the
            // scale is min(1.5, 1.667) = 1.5, so offsetX = 0 and offsetY = (1200 - 1080) / 2 = 60.
            scale = Math.min(viewW / LOGICAL_W, viewH / LOGICAL_H);
            offsetX = (viewW - LOGICAL_W * scale) * 0.5f;
            offsetY = (viewH - LOGICAL_H * scale) * 0.5f;

            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);

            // The backdrop is drawn in logical units, so the same bitmap serves any screen size
            // through the canvas transform.
            if (backdropBitmap == null) {
                backdropBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                Canvas backdrop = new Canvas(backdropBitmap);
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setShader(new LinearGradient(0, 0, 1280, 720,
                                            new int[] {
                                                    Color.rgb(5, 8, 7),
                                                    Color.rgb(16, 25, 20),
                                                    Color.rgb(7, 11, 9)
                                            },
                        new float[] {0.0f, 0.55f, 1.0f},
                    Shader.TileMode.CLAMP));
                bg.setStyle(Paint.Style.FILL);
                backdrop.drawRect(0, 0, 1280, 720, bg);
                bg.setShader(null);

                bg.setColor(Color.rgb(1, 2, 2));
                backdrop.drawRect(248f, 0f, 472f, 720f, bg);
                bg.setColor(Color.rgb(16, 20, 18));
                backdrop.drawRect(256f, 0f, 258f, 720f, bg);
                backdrop.drawRect(462f, 0f, 464f, 720f, bg);
                bg.setColor(Color.rgb(204, 212, 202));
                backdrop.drawRect(246f, 0f, 249f, 720f, bg);
                backdrop.drawRect(471f, 0f, 474f, 720f, bg);
                bg.setColor(Color.rgb(128, 138, 130));
                backdrop.drawRect(252f, 0f, 253f, 720f, bg);
                backdrop.drawRect(467f, 0f, 468f, 720f, bg);
                // Ticks fall every 8 rows from 4. Those where i % 40 == 4 (4, 44, 84 and so on,
                // every fifth) are major, at 12 units wide instead of 6.
                for (int i = 4; i < 720; i += 8) {
                    boolean major = (i % 40) == 4;
                    float w = major ? 12f : 6f;
                    bg.setColor(major ? Color.rgb(170, 180, 170)
                                      : Color.rgb(96, 108, 100));
                    backdrop.drawRect(246f - w, i, 246f, i + 1f, bg);
                    backdrop.drawRect(474f, i, 474f + w, i + 1f, bg);
                }
            }
            canvas.drawBitmap(backdropBitmap, 0, 0, null);

            String headline = upper(title.isEmpty() ? "BLACK VR" : title);
            final float textX = 532f;
            final float textRight = 1132f;
            final float maxTextW = textRight - textX;

            paint.setTypeface(boldFace);
            paint.setTextSize(54f);
            paint.setLetterSpacing(0.12f);
            paint.setColor(Color.argb(170, 0, 0, 0));
            // A translucent black copy offset by 2 units is drawn first, as a shadow under the
            // gradient title.
            canvas.drawText(headline, textX + 2f, 132f, paint);
            if (titleShader == null)
                titleShader = new LinearGradient(0, 82, 0, 136,
                        Color.rgb(234, 211, 162),
                        Color.rgb(122, 99, 58),
                        Shader.TileMode.CLAMP);
            paint.setShader(titleShader);
            canvas.drawText(headline, textX, 130f, paint);
            paint.setShader(null);

            paint.setTypeface(regularFace);
            paint.setTextSize(19f);
            paint.setLetterSpacing(0.14f);
            paint.setColor(Color.rgb(88, 100, 92));
            canvas.drawText("FIRST-TIME SETUP", textX + 2f, 166f, paint);

            paint.setColor(Color.rgb(232, 238, 230));
            canvas.drawRect(474f, 260f, 516f, 262f, paint);
            canvas.drawRect(1132f, 260f, 1280f, 262f, paint);
            paint.setColor(Color.argb(215, 2, 4, 3));
            canvas.drawRect(516f, 236f, textRight, 284f, paint);
            paint.setColor(Color.rgb(232, 238, 230));
            canvas.drawRect(516f, 236f, 518f, 284f, paint);
            canvas.drawRect(1130f, 236f, 1132f, 284f, paint);

            String status = upper(stage.isEmpty() ? "STATUS" : stage);
            paint.setTypeface(boldFace);
            paint.setLetterSpacing(0.08f);
            float statusSize = 27f;
            paint.setTextSize(statusSize);
            // The status shrinks in steps of 2 until it fits 582 units, which ends near the 1132
            // frame edge. Letter spacing tightens once the size reaches 21. The sizes go 27, 25,
            // 23, 21, 19, 17, and the loop stops at 17 even if the text still overflows.
            while (statusSize > 17f && paint.measureText(status) > 582f) {
                statusSize -= 2f;
                paint.setTextSize(statusSize);
                if (statusSize <= 21f)
                    paint.setLetterSpacing(0.03f);
            }
            Paint.FontMetrics m = paint.getFontMetrics();
            float statusTop = 236f;
            // Centres the line box vertically in the 48-unit band from 236 to 284; ascent is
            // negative, so subtracting it moves down to the baseline.
            float statusBaseline = statusTop + (48f - (m.descent - m.ascent)) * 0.5f - m.ascent;
            paint.setColor(Color.rgb(244, 247, 243));
            canvas.drawText(status, textX, statusBaseline, paint);

            // The rectangles are cleared on every draw, so touches hit only controls drawn this
            // frame; the progress layout leaves them all empty.
            primaryRect.setEmpty();
            secondaryRect.setEmpty();
            checkboxRect.setEmpty();

            if (fraction >= 0f) {
                float clamped = Math.max(0f, Math.min(1f, fraction));
                // For example, a fraction of 0.456 becomes 46%, and values above 1 show as 100%.
                int percent = Math.round(clamped * 100f);

                paint.setColor(Color.argb(235, 4, 7, 6));
                canvas.drawRect(532f, 318f, 1036f, 340f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f);
                paint.setColor(Color.rgb(76, 88, 80));
                canvas.drawRect(532f, 318f, 1036f, 340f, paint);
                paint.setStyle(Paint.Style.FILL);
                // The fill spans at most 500 units, from 534 to 1034, inside the 2-unit inset of
                // the frame.
                float fillW = 500f * clamped;
                if (fillW > 0f) {
                    if (meterShader == null) {
                        meterShader = new LinearGradient(0, 320, 0, 338,
                                Color.rgb(234, 211, 162), Color.rgb(158, 130, 76),
                                Shader.TileMode.CLAMP);
                    }
                    paint.setShader(meterShader);
                    canvas.drawRect(534f, 320f, 534f + fillW, 338f, paint);
                    paint.setShader(null);
                    paint.setColor(Color.rgb(244, 247, 243));
                    // A bright 2-unit edge marks the leading end of the fill; max keeps it inside
                    // the fill when fillW is under 2.
                    canvas.drawRect(534f + Math.max(0f, fillW - 2f), 320f,
                            534f + fillW, 338f, paint);
                }
                // 21 ticks run from 532 to 1035 in steps of 503 / 20; every fifth (0, 25, 50, 75
                // and 100 percent) is longer.
                for (int i = 0; i <= 20; i++) {
                    float x = textX + 503f * i / 20f;
                    boolean major = (i % 5) == 0;
                    paint.setColor(major ? Color.rgb(122, 136, 126)
                                         : Color.rgb(88, 100, 92));
                    canvas.drawRect(x, 344f, x + 1f, 340f + (major ? 12f : 8f), paint);
                }

                paint.setTypeface(boldFace);
                paint.setTextSize(26f);
                paint.setLetterSpacing(0.06f);
                paint.setColor(Color.rgb(244, 247, 243));
                String pctText = percent + "%";
                // Right-aligned so the percentage text ends at textRight whatever its width.
                canvas.drawText(pctText, textRight - paint.measureText(pctText), 338f, paint);

                if (!detail.isEmpty()) {
                    paint.setTypeface(boldFace);
                    paint.setTextSize(24f);
                    paint.setLetterSpacing(0.06f);
                    paint.setColor(Color.rgb(122, 136, 126));
                    canvas.drawText(upper(detail), textX, 396f, paint);
                }

                if (primaryLabel != null && !primaryLabel.isEmpty()) {
                    paint.setTypeface(regularFace);
                    paint.setTextSize(21f);
                    paint.setLetterSpacing(0.05f);
                    paint.setColor(Color.rgb(88, 100, 92));
                    // In the progress layout the primary label is a wrapped caption near the
                    // bottom, not a button.
                    drawWrapped(canvas, upper(primaryLabel), textX, 608f, maxTextW, 28f, paint);
                }
                // Restored before the early return to balance the save made before the transform.
                canvas.restore();
                return;
            }

            paint.setTypeface(regularFace);
            paint.setTextSize(23f);
            paint.setLetterSpacing(0.01f);
            paint.setColor(Color.rgb(194, 204, 196));
            // The prompt body wraps at 648 units with 32-unit lines and keeps its original case.
            drawWrapped(canvas, detail, textX, 340f, 648f, 32f, paint);

            if (hasCheckbox()) {
                boolean checkboxPressed = pressedButton == 3;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(checkboxPressed ? Color.rgb(28, 34, 29) : Color.rgb(10, 14, 12));
                canvas.drawRect(532f, 535f, 554f, 557f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.0f);
                paint.setColor(checkboxChecked || checkboxPressed
                        ? Color.rgb(218, 194, 144) : Color.rgb(104, 118, 108));
                canvas.drawRect(532f, 535f, 554f, 557f, paint);
                paint.setStyle(Paint.Style.FILL);
                if (checkboxChecked) {
                    paint.setColor(Color.rgb(234, 211, 162));
                    canvas.drawRect(537f, 540f, 549f, 552f, paint);
                }
                paint.setTypeface(regularFace);
                paint.setTextSize(21f);
                paint.setLetterSpacing(0.05f);
                paint.setColor(checkboxChecked || checkboxPressed
                        ? Color.rgb(244, 247, 243) : Color.rgb(136, 148, 138));
                String cbText = upper(checkboxLabel);
                Paint.FontMetrics cbm = paint.getFontMetrics();
                canvas.drawText(cbText, 566f,
                        535f + (22f - (cbm.descent - cbm.ascent)) * 0.5f - cbm.ascent,
                        paint);
                float tw = paint.measureText(cbText);
                // The hit area pads the box and label on every side and is capped at textRight, so
                // a long label cannot widen it past the text column.
                checkboxRect.set(524f, 518f, Math.min(textRight, 566f + tw + 16f), 570f);
            }

            // No buttons are drawn unless this is an interactive prompt with a primary label,
            // which leaves primaryRect and secondaryRect empty.
            if (!interactive || primaryLabel == null || primaryLabel.isEmpty()) {
                canvas.restore();
                return;
            }

            paint.setTypeface(boldFace);
            paint.setTextSize(23f);
            paint.setLetterSpacing(0.09f);
            String primaryText = upper(primaryLabel);
            // Buttons are at least 260 units wide, or wider to fit the label with 36 units of
            // padding on each side.
            float primaryW = Math.max(260f, paint.measureText(primaryText) + 72f);
            primaryRect.set(textX, 588f, textX + primaryW, 648f);
            drawButton(canvas, primaryRect, primaryText, true, pressedButton == 1);
            if (secondaryLabel != null && !secondaryLabel.isEmpty()) {
                String secondaryText = upper(secondaryLabel);
                float secondaryW = Math.max(150f, paint.measureText(secondaryText) + 64f);
                // The secondary button sits 24 units right of the primary, with a minimum width of
                // 150.
                float sx = primaryRect.right + 24f;
                secondaryRect.set(sx, 588f, sx + secondaryW, 648f);
                drawButton(canvas, secondaryRect, secondaryText, false, pressedButton == 2);
            }
            canvas.restore();
        }

        /**
         * Fill and text colours depend on primary and pressed. Primary buttons also get a thicker
         * gold border and a solid 4-unit gold strip on the left edge.
         */
        private void drawButton(Canvas canvas, RectF r, String label, boolean primary, boolean pressed) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(primary ? (pressed ? Color.rgb(42, 36, 22) : Color.rgb(18, 22, 19))
                                  : (pressed ? Color.rgb(30, 34, 31) : Color.rgb(10, 14, 12)));
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(primary ? 2.0f : 1.5f);
            paint.setColor(primary ? Color.rgb(218, 194, 144) : Color.rgb(92, 106, 96));
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.FILL);
            if (primary) {
                paint.setColor(Color.rgb(234, 211, 162));
                canvas.drawRect(r.left, r.top, r.left + 4f, r.bottom, paint);
            }
            paint.setTypeface(boldFace);
            paint.setTextSize(23f);
            paint.setLetterSpacing(0.09f);
            paint.setColor(primary ? Color.rgb(246, 248, 244) : Color.rgb(166, 178, 168));
            Paint.FontMetrics fm = paint.getFontMetrics();
            float tw = paint.measureText(label);
            canvas.drawText(
                    label,
                    r.centerX() - tw * 0.5f,
                    r.centerY() - (fm.ascent + fm.descent) * 0.5f,
                    paint);
        }

        /**
         * Splits on newlines and keeps trailing empty pieces, so a blank line advances y by 0.65
         * of a line. Each paragraph is wrapped greedily by words measured with the given paint. A
         * single word wider than maxWidth keeps its own line unbroken, because a line is only
         * broken when it already holds text.
         */
        private void drawWrapped(Canvas canvas, String text, float x, float y,
                float maxWidth, float lineHeight, Paint p) {
            if (text == null || text.isEmpty())
                return;
            String[] paragraphs = text.split("\n", -1);
            for (String paragraph : paragraphs) {
                if (paragraph.isEmpty()) {
                    y += lineHeight * 0.65f;
                    continue;
                }
                List<String> lines = new ArrayList<String>();
                String[] words = paragraph.split(" ");
                StringBuilder line = new StringBuilder();
                for (String word : words) {
                    // For example, with "ONE TWO" in the line and "THREE" next, the candidate "ONE
                    // TWO THREE" is measured; if too wide, "ONE TWO" is kept and THREE starts the
                    // next line.
                    String candidate = line.length() == 0 ? word : line + " " + word;
                    if (line.length() > 0 && p.measureText(candidate) > maxWidth) {
                        lines.add(line.toString());
                        line.setLength(0);
                        line.append(word);
                    } else {
                        line.setLength(0);
                        line.append(candidate);
                    }
                }
                if (line.length() > 0)
                    lines.add(line.toString());

                for (String drawn : lines) {
                    canvas.drawText(drawn, x, y, p);
                    y += lineHeight;
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Touches are consumed but ignored outside a prompt, so nothing can be pressed during
            // progress.
            if (!interactive)
                return true;
            // Inverts the onDraw transform. On a 1920x1200 view with scale 1.5 and offsetY 60, a
            // touch at (900, 1000) maps to (600, 626.7), inside a primary button spanning 532 to
            // 792 by 588 to 648.
            float x = (ev.getX() - offsetX) / scale;
            float y = (ev.getY() - offsetY) / scale;
            // The checks run in order primary, secondary, checkbox, so the first rectangle
            // containing the point wins.
            int hit = 0;
            if (!primaryRect.isEmpty() && primaryRect.contains(x, y))
                hit = 1;
            else if (!secondaryRect.isEmpty() && secondaryRect.contains(x, y))
                hit = 2;
            else if (!checkboxRect.isEmpty() && checkboxRect.contains(x, y))
                hit = 3;

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (pressedButton != hit) {
                        pressedButton = hit;
                        invalidate();
                    }
                    return true;
                // The action is decided by where the finger lifts, so sliding off a button before
                // release cancels the press.
                case MotionEvent.ACTION_UP:
                    pressedButton = 0;
                    invalidate();
                    if (hit == 1)
                        resolvePrompt(true);
                    else if (hit == 2)
                        resolvePrompt(false);
                    else if (hit == 3)
                        toggleCheckbox();
                    return true;
                // A cancelled gesture clears the highlight without resolving the prompt.
                case MotionEvent.ACTION_CANCEL:
                    pressedButton = 0;
                    invalidate();
                    return true;
            }
            return true;
        }
    }
}
