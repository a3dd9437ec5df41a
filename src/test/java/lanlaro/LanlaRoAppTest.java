/*
 * Each test starts the program as its own JVM in a fresh temporary project folder, with
 * ANDROID_SDK_ROOT set or removed, its output and errors redirected to out.txt and err.txt. It
 * then polls those files for expected text. Projects come from the stubs/unity/build script, whose
 * cfg file points at the stubs Installer res folder. The results are checked by listing zip
 * entries and by running aapt, jarsigner and zipalign. The tests cover finding the latest API and
 * the cfg path, refusing to build without an SDK root, full builds in both debug modes, and
 * stopping at step 1 without a StagingArea.
 */
package lanlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program in a child JVM, as a user does, in a Unity project folder, and reads what it prints.
 */
public class LanlaRoAppTest {

    /**
     * new File(null) throws NullPointerException, so the class needs the basedir system property
     * set.
     */
    static final File BASEDIR = new File(System.getProperty("basedir"));
    static final String SDK = new File(BASEDIR, "stubs/android-sdk").getPath();
    static final String INSTALLER_RES = new File(BASEDIR, "stubs/installer/res").getPath();

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startupFindsTheLatestApiAndTheCfgResPath() throws Exception {
        File sdk = temp.newFolder("sdk");
        // As strings "android-8" sorts after "android-19", but the check below expects android-19,
        // so the API must be chosen by its number; "android-P" has no number.
        for (String api : new String[] { "android-8", "android-19", "android-10", "android-P" }) {
            new File(sdk, "platforms/" + api).mkdirs();
        }
        File project = temp.newFolder("project");
        File res = new File(project, "res");
        res.mkdir();
        Files.write(new File(project, "LanlaRo.cfg").toPath(), Collections.singletonList(res.getPath()));
        Process program = launch(project, sdk.getPath(), "Game.apk");
        String out = waitForText(new File(project, "out.txt"), "Latest Android API found:");
        // Waiting for the first process to end before relaunching matters because redirecting to
        // out.txt truncates it, so the second run starts from an empty file.
        program.destroyForcibly().waitFor();
        assertTrue(out, out.contains("Installer res folder path from cfg file is: " + res));
        assertTrue(out, out.contains(sdk + "/platforms/android-19/android.jar"));

        // an SDK root without a platforms folder still starts
        program = launch(project, temp.newFolder("emptySdk").getPath(), "Game.apk");
        out = waitForText(new File(project, "out.txt"), "Latest Android API found:");
        program.destroy();
        // With no platforms folder, API 0 is reported.
        assertTrue(out, out.contains("/platforms/android-0/android.jar"));
    }

    @Test
    public void withoutSdkRootNothingIsBuilt() throws Exception {
        File project = temp.newFolder("project");
        String apk = unityProject(project);
        // Passing null removes ANDROID_SDK_ROOT from the child's environment, even if this JVM has
        // it set.
        Process program = launch(project, null, apk, "debugModeOn");
        waitForText(new File(project, "err.txt"), "Unity Android SDK Root Path hasn't been set!");
        // The pause gives the program time to start a build, if it were going to, before out.txt
        // is checked.
        Thread.sleep(2000);
        program.destroy();
        assertFalse(read(new File(project, "out.txt")).contains("Creating initial GameData APK"));
    }

    @Test
    public void automaticBuildsMakeSignedAlignedApks() throws Exception {
        for (String mode : new String[] { "debugModeOn", "debugModeOff" }) {
            File project = temp.newFolder(mode);
            String apk = unityProject(project);
            Process program = launch(project, SDK, apk, mode);
            String out = waitForText(new File(project, "out.txt"), "You can close this abomination!");
            String installer = apk.replace(".apk", "_Installer.apk");
            String gameData = apk.replace(".apk", "_GameData.apk");
            // The GameData path must also appear in the output before its file is checked.
            waitForText(new File(project, "out.txt"), gameData);
            program.destroy();
            assertTrue(entries(installer).containsAll(Arrays.asList("classes.dex", "lib/armeabi-v7a/libmain.so", "res/layout/installer.xml")));
            // aapt lists application-debuggable only for an Installer built with debugModeOn.
            assertEquals(mode.equals("debugModeOn"), run("aapt", "dump", "badging", installer).contains("application-debuggable"));
            assertSigned(installer, "CN=Android Debug");
            assertAligned(installer);
            assertTrue(entries(gameData).stream().allMatch(name -> name.startsWith("assets/")));
            assertAligned(gameData);
        }
    }

    @Test
    public void withoutStagingAreaTheBuildStopsAtStep1() throws Exception {
        File project = temp.newFolder("project");
        String apk = unityProject(project);
        // Deleting Temp removes Temp/StagingArea, which the first build step checks for.
        run("rm", "-r", project + "/Temp");
        Process program = launch(project, SDK, apk, "debugModeOn");
        String errors = waitForText(new File(project, "err.txt"), "Error! Android Builder failed in Step 1");
        program.destroy();
        assertTrue(errors, errors.contains("No Unity StagingArea"));
        assertFalse(new File(apk.replace(".apk", "_Installer.apk")).exists());
    }

    /** Builds the stand-in Unity project there, its cfg file naming the stand-in Installer res folder */
    static String unityProject(File project) throws Exception {
        String output = run(BASEDIR + "/stubs/unity/build", project.getPath());
        // run's text ends in "exit 0" only when the script succeeded.
        assertTrue(output, output.endsWith("exit 0"));
        Files.write(new File(project, "LanlaRo.cfg").toPath(), Collections.singletonList(INSTALLER_RES));
        return project + "/Build/Game.apk";
    }

    static Process launch(File project, String sdkRoot, String... args) throws Exception {
        // The child uses this JVM's java and class path, and it runs in the project folder, which
        // becomes its toolsPath.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "lanlaro.LanlaRoApp").directory(project)
                .redirectOutput(new File(project, "out.txt")).redirectError(new File(project, "err.txt"));
        // command() returns the builder's live list, so the program's arguments are appended after
        // the main class.
        builder.command().addAll(Arrays.asList(args));
        if (sdkRoot == null) {
            builder.environment().remove("ANDROID_SDK_ROOT");
        } else {
            builder.environment().put("ANDROID_SDK_ROOT", sdkRoot);
        }
        return builder.start();
    }

    static String read(File file) throws Exception {
        // A file not yet written reads as "", so polling can start before the program prints
        // anything.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    static String waitForText(File file, String text) throws Exception {
        return waitFor(() -> read(file).contains(text) ? read(file) : null, text + " in " + file);
    }

    static <T> T waitFor(Callable<T> probe, String what) throws Exception {
        // 1200 polls 100 ms apart give about 120 seconds before the AssertionError.
        for (int i = 0; i < 1200; i++) {
            T found = probe.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Runs a command; its output and errors, then "exit " and its exit code */
    static String run(String... command) throws Exception {
        // Errors are merged into the output, which is read to the end before the exit code is
        // taken.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return output + "exit " + process.waitFor();
    }

    static java.util.List<String> entries(String apk) throws Exception {
        try (ZipFile zipFile = new ZipFile(apk)) {
            // The list is collected while the ZipFile is still open.
            return zipFile.stream().map(ZipEntry::getName).collect(java.util.stream.Collectors.toList());
        }
    }

    static void assertSigned(String apk, String signer) throws Exception {
        String verified = run("jarsigner", "-verify", "-verbose", "-certs", apk);
        // -verify prints "jar verified." when the signatures check out, and -certs adds the signer
        // names searched for.
        assertTrue(verified, verified.contains("jar verified.") && verified.contains(signer));
    }

    static void assertAligned(String apk) throws Exception {
        assertTrue(apk, run("zipalign", "-c", "4", apk).endsWith("exit 0"));
    }
}
