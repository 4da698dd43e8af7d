package org.renrara.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * Java-side filesystem helpers for the activities: exporting the BLACK_*
 * environment variables, compiler asset extraction, saved ISO document
 * handling and setup checks.
 *
 * The environment setter only logs failures.
 */

final class QuestStorage {
    private QuestStorage() {
    }

    static void setEnv(String name, String value) {
        if (value == null) return;

        try {
            Os.setenv(name, value, true);
        } catch (ErrnoException e) {
            Log.w("Black", "could not set " + name + ": " + e);
        }
    }

    /**
     * Exports the native library, internal, cache and external directories
     * as environment variables.
     */
    static void exportCommonEnv(Context context) {
        setEnv("BLACK_NATIVE_LIB_DIR", context.getApplicationInfo().nativeLibraryDir);
        setEnv("BLACK_INTERNAL_DIR", context.getFilesDir().getAbsolutePath());
        setEnv("BLACK_CACHE_DIR", context.getCacheDir().getAbsolutePath());
        setEnv("TMPDIR", context.getCacheDir().getAbsolutePath());

        File external = context.getExternalFilesDir(null);
        if (external != null) {
            setEnv("BLACK_EXTERNAL_DIR", external.getAbsolutePath());
        }
    }

    /** Recursively copies an asset dir to a real filesystem dir,
     *  overwriting existing files. */
    private static void copyAssetTree(AssetManager mgr, String assetPath, File dest)
            throws IOException {
        String[] entries = mgr.list(assetPath);

        if (entries != null && entries.length > 0) {
            dest.mkdirs();
            for (String name : entries) {
                copyAssetTree(mgr, assetPath + "/" + name, new File(dest, name));
            }
        } else {
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream in = mgr.open(assetPath);
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        }
    }

    /**
     * Copies the bundled "compiler" assets to files/compiler, unless the
     * stamp there (last update time and version code) matches this install.
     */
    static void extractCompilerAssets(Context context) {
        try {
            AssetManager mgr = context.getAssets();
            String[] top = mgr.list("compiler");
            if (top == null || top.length == 0) return;

            PackageInfo pkg = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            String stamp = pkg.lastUpdateTime + ":" + pkg.versionCode;

            File dest = new File(context.getFilesDir(), "compiler");
            File marker = new File(dest, ".apk_stamp");

            if (marker.isFile()) {
                try (BufferedReader br = new BufferedReader(new FileReader(marker))) {
                    if (stamp.equals(br.readLine())) return;
                } catch (IOException ignored) {
                }
            }

            copyAssetTree(mgr, "compiler", dest);

            try (FileWriter fw = new FileWriter(marker)) {
                fw.write(stamp + "\n");
            }
        } catch (Exception e) {
            Log.w("Black", "extractCompilerAssets failed: " + e);
        }
    }

    static String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) return name;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception ignored) {
            }
        }
        String fallback = uri.getLastPathSegment();
        return (fallback != null && !fallback.isEmpty()) ? fallback : "game.iso";
    }

    /**
     * Saves the chosen document's URI and display name in the app's
     * private files dir so it can be reopened on later launches.
     */
    static void saveIso(Context context, Uri uri, String displayName) {
        File file = new File(context.getFilesDir(), "saved_iso.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(uri.toString() + "\n"
                + (displayName != null ? displayName : "game.iso") + "\n");
        } catch (IOException e) {
            Log.w("Black", "saveIso failed: " + e);
        }
    }

    static void clearSavedIso(Context context) {
        new File(context.getFilesDir(), "saved_iso.txt").delete();

        // Also clear the preference-based entry.
        context.getSharedPreferences("black_prefs", Context.MODE_PRIVATE)
            .edit().remove("iso_uri").remove("iso_name").apply();
    }

    /** Returns {documentUriString, displayName}, or null. */
    private static String[] readSavedIso(Context context) {
        File file = new File(context.getFilesDir(), "saved_iso.txt");

        if (file.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String uri = reader.readLine();
                String name = reader.readLine();

                if (uri != null && !uri.isEmpty()) {
                    return new String[] {
                        uri,
                        (name == null || name.isEmpty()) ? "game.iso" : name
                    };
                }
            } catch (IOException ignored) {
                // Fall back to the preference entry.
            }
        }

        SharedPreferences preferences =
            context.getSharedPreferences("black_prefs", Context.MODE_PRIVATE);
        String uri = preferences.getString("iso_uri", null);
        if (uri == null || uri.isEmpty()) return null;

        String name = preferences.getString("iso_name", "game.iso");
        return new String[] { uri, (name == null || name.isEmpty()) ? "game.iso" : name };
    }

    /** Reopens the saved document read-only; returns a raw fd or -1. */
    static int openSavedIsoFd(Context context) {
        String[] saved = readSavedIso(context);
        if (saved == null) return -1;

        try {
            ParcelFileDescriptor pfd = context.getContentResolver()
                .openFileDescriptor(Uri.parse(saved[0]), "r");
            if (pfd == null) return -1;
            return pfd.detachFd(); // caller owns it
        } catch (Exception e) {
            // Permission revoked or file gone.
            Log.w("Black", "openSavedIsoFd failed: " + e);
            return -1;
        }
    }

    static String getSavedIsoName(Context context) {
        String[] saved = readSavedIso(context);
        return saved != null ? saved[1] : "game.iso";
    }

    // =================================================================
    // First-run setup support.
    // =================================================================

    private static boolean hasGameFiles(Context context) {
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            File assetDir = new File(external, "assets");

            if (assetDir.isDirectory()) {
                // Extracted game data, or any ISO in the assets dir.
                if (new File(assetDir, "GlobData.bin").isFile()
                        && new File(assetDir, "default.xbe").isFile()) {
                    return true;
                }

                File[] files = assetDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName().toLowerCase();
                        if (file.isFile() && name.endsWith(".iso")) return true;
                    }
                }
            }
        }

        // A saved document counts only if it can still be opened.
        String[] saved = readSavedIso(context);
        if (saved != null) {
            try {
                ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(Uri.parse(saved[0]), "r");
                if (pfd != null) {
                    pfd.close();
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * True if game code is bundled or present in external storage, or if
     * the built copy in the files dir matches this APK.
     */
    static boolean hasCurrentGameCode(Context context) {
        // A bundled game-code library is always current.
        File apkGameCode = new File(context.getApplicationInfo().nativeLibraryDir,
            "libblack_code.so");

        if (apkGameCode.isFile()) return true;

        File external = context.getExternalFilesDir(null);
        if (external != null && (
                new File(external, "libblack_code.so").isFile()
                || new File(new File(external, "assets"), "libblack_code.so").isFile())) {
            return true;
        }

        File library = new File(context.getFilesDir(), "libblack_code.so");

        File stamp = new File(context.getFilesDir(), "Black.built.txt");
        if (!library.isFile() || !stamp.isFile()) return false;

        String expected = null;

        try (InputStream stream = context.getAssets().open("compiler/abi.txt");
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String first = reader.readLine();
            if (first != null && !first.isEmpty()) expected = first.trim() + " ";
        } catch (IOException ignored) {
            // Without abi.txt, libmain.so's size and mtime are used below.
        }

        if (expected == null) {
            File apkMain = new File(apkGameCode.getParentFile(), "libmain.so");

            if (!apkMain.isFile()) return false;

            try {
                StructStat meta = Os.stat(apkMain.getAbsolutePath());
                long changedAt = meta.st_mtim.tv_sec * 1_000_000_000L
                    + meta.st_mtim.tv_nsec;

                expected = meta.st_size + " " + changedAt + " ";
            } catch (Exception e) {
                return false;
            }
        }

        // The first line of the build stamp must start with the expected
        // prefix; the trailing space keeps it from matching a longer value.
        try (BufferedReader reader = new BufferedReader(new FileReader(stamp))) {
            String line = reader.readLine();
            return line != null && line.startsWith(expected);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean needsSetup(Context context) {
        return !hasGameFiles(context) || !hasCurrentGameCode(context);
    }
}
