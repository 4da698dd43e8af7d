/*
 * Tests of QuestStorage's static helpers against Robolectric's app directories. They cover when
 * setup is needed (game data plus game code for arm64-v8a), how a picked disc is saved, reopened
 * as a descriptor and cleared, and how compiler assets are extracted once per install stamp.
 * Within a test, each step builds on the files and settings the previous steps left behind, so the
 * order of steps matters.
 */
package org.renrara.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves a path under the external files dir and creates its parent directories, so the
     * caller can write or delete the file.
     */
    private File external(String path) {
        File file = new File(context.getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        return file;
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void needsSetupUntilGameFilesAndCurrentCodeArePresent() throws IOException {
        // A fresh app has no data, no code and no disc.
        assertTrue(QuestStorage.needsSetup(context));

        // Extracted game data, with game code built for this ABI.
        write(external("assets/GlobData.bin"), "data");
        write(external("assets/default.xbe"), "xbe");
        File code = new File(context.getFilesDir(), "libblack_code.so");
        File stamp = new File(context.getFilesDir(), "Black.built.txt");
        write(code, "code");
        // The first token of the stamp must be this ABI; the next two cases show that a different
        // or longer token is rejected.
        write(stamp, "arm64-v8a 5000 0123\n");
        assertFalse(QuestStorage.needsSetup(context));

        // A stamp for another ABI, or one that only starts with this ABI's tag, is not current.
        write(stamp, "x86_64 5000 0123\n");
        assertTrue(QuestStorage.needsSetup(context));
        write(stamp, "arm64-v8a-old 5000 0123\n");
        assertTrue(QuestStorage.needsSetup(context));

        // Game code in external storage, or bundled in the native library dir, is current.
        write(external("assets/libblack_code.so"), "code");
        assertFalse(QuestStorage.needsSetup(context));
        external("assets/libblack_code.so").delete();
        File libDir = new File(context.getCacheDir(), "lib");
        write(new File(libDir, "libblack_code.so"), "code");
        // nativeLibraryDir is pointed at a test directory so bundled code can be simulated.
        context.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        assertFalse(QuestStorage.needsSetup(context));

        // Without game data, any .iso in the assets dir counts.
        external("assets/GlobData.bin").delete();
        assertTrue(QuestStorage.needsSetup(context));
        // The upper-case ".ISO" is accepted, so the extension match ignores case.
        write(external("assets/Game.ISO"), "iso");
        assertFalse(QuestStorage.needsSetup(context));
    }

    @Test
    public void savedDocumentCountsOnlyWhileItOpens() throws IOException {
        File libDir = new File(context.getCacheDir(), "lib");
        write(new File(libDir, "libblack_code.so"), "code");
        // Bundled code makes the code check pass, so only the disc decides the result below.
        context.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        File iso = Host.writeIso(context, "saved.iso", 100);

        QuestStorage.saveIso(context, Uri.fromFile(iso), "Saved Game.iso");
        assertFalse(QuestStorage.needsSetup(context));
        // Once the saved document can no longer be opened, it stops counting and setup is needed
        // again.
        iso.delete();
        assertTrue(QuestStorage.needsSetup(context));
    }

    @Test
    public void savedIsoReopensFallsBackToPreferencesAndClears() throws IOException {
        // With nothing saved there is no descriptor (-1), and the name falls back to "game.iso".
        assertEquals(-1, QuestStorage.openSavedIsoFd(context));
        assertEquals("game.iso", QuestStorage.getSavedIsoName(context));

        File iso = Host.writeIso(context, "disc.iso", 1234);
        // A URI stored only in the black_prefs preference still opens, but it carries no name, so
        // the default name stays.
        context.getSharedPreferences("black_prefs", Context.MODE_PRIVATE).edit()
                .putString("iso_uri", Uri.fromFile(iso).toString()).apply();
        assertEquals("game.iso", QuestStorage.getSavedIsoName(context));
        int fd = QuestStorage.openSavedIsoFd(context);
        assertTrue(fd >= 0);
        // /proc/self/fd/N resolves to the opened file, so its 1234-byte size shows the descriptor
        // is the disc.
        assertEquals(1234, Files.size(Paths.get("/proc/self/fd/" + fd)));

        // The saved file wins over the preference entry.
        QuestStorage.saveIso(context, Uri.parse("file:///nowhere/gone.iso"), "Gone.iso");
        assertEquals("Gone.iso", QuestStorage.getSavedIsoName(context));
        assertEquals(-1, QuestStorage.openSavedIsoFd(context));

        QuestStorage.clearSavedIso(context);
        // After clearing, even the preference's disc no longer opens.
        assertEquals(-1, QuestStorage.openSavedIsoFd(context));
        assertEquals("game.iso", QuestStorage.getSavedIsoName(context));
    }

    @Test
    public void compilerAssetsAreExtractedOncePerInstall() throws IOException {
        File abi = new File(context.getFilesDir(), "compiler/abi.txt");
        File marker = new File(context.getFilesDir(), "compiler/.apk_stamp");

        QuestStorage.extractCompilerAssets(context);
        // A first extraction writes abi.txt containing the ABI and leaves the install stamp.
        assertEquals("arm64-v8a", new String(Files.readAllBytes(abi.toPath())).trim());
        assertTrue(marker.isFile());

        // A matching stamp skips the copy; another install's stamp redoes it.
        write(abi, "changed");
        QuestStorage.extractCompilerAssets(context);
        assertEquals("changed", new String(Files.readAllBytes(abi.toPath())));
        // A stamp for another install makes the next call copy the assets again, restoring
        // abi.txt.
        write(marker, "1:1\n");
        QuestStorage.extractCompilerAssets(context);
        assertEquals("arm64-v8a", new String(Files.readAllBytes(abi.toPath())).trim());
    }
}
