/*
 * Builds an Installer APK and a GameData APK from a Unity Android build by running the Android SDK
 * tools, javac and jarsigner as child processes. The Unity APK is copied to a GameData APK and
 * stripped to its assets/ entries. The Installer is built in Unity's StagingArea: its resources
 * are merged in, the R class is generated, compiled and dexed, and the result is packaged with the
 * native libs. It is then copied out, and the APKs can be signed and zip aligned. apkInstallerPath
 * and apkGameDataPath are set only by createInitialApkFromUnityApk, so that call must come before
 * any step that reads them. Tool runs go through runTool, and failures are reported with
 * LanlaRoApp.errorOut and returned as false.
 */
package lanlaro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The build steps: each one runs the Android SDK tools and returns false on failure.
 */
public class BuilderUtils {

    /**
     * Null until createInitialApkFromUnityApk sets it; cleanApk(2), outputUnalignedInstallerApk
     * and checkZipAlignStatusForApk(2) use it.
     */
    public static String apkInstallerPath;
    /**
     * Null until createInitialApkFromUnityApk sets it; any apkType other than 2 selects this path.
     */
    public static String apkGameDataPath;
    // Unity's Android build folder
    public static String pathStagingArea = LanlaRoApp.toolsPath + "Temp" + File.separator + "StagingArea" + File.separator;

    /**
     * Kept in toolsPath; only its first line, the Installer res folder path, is read.
     */
    private static final String cfgFileName = "LanlaRo.cfg";
    /**
     * Used both as a full path under the StagingArea and, in "aapt add", as a name relative to the
     * StagingArea working directory.
     */
    private static final String unalignedInstallerApk = "installer_unaligned.apk";

    /**
     * The Android SDK root Unity uses, as the launch configuration hands it on; "" when it is not set
     */
    public static String getUnityAndroidSDKRootSetting()
    {
        // The value of the ANDROID_SDK_ROOT environment variable in this process.
        String androidSdkRoot = System.getenv("ANDROID_SDK_ROOT");
        return androidSdkRoot == null ? "" : androidSdkRoot;
    }

    /**
     * Returns the cfg file's first line, trimmed, or "" when the file can't be read (IOException)
     * or has no lines (get(0) throws IndexOutOfBoundsException).
     */
    public static String loadResPathFromCfgFile()
    {
        try {
            return Files.readAllLines(new File(LanlaRoApp.toolsPath + cfgFileName).toPath()).get(0).trim();
        } catch (IOException | IndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * Writes the path as the file's only line, replacing earlier contents; a failure is reported,
     * not thrown.
     */
    public static void saveResPathToCfgFile(String resPath)
    {
        try {
            Files.write(new File(LanlaRoApp.toolsPath + cfgFileName).toPath(), Collections.singletonList(resPath));
        } catch (IOException e) {
            LanlaRoApp.errorOut("\nCan't save the cfg file: " + e.getMessage());
        }
    }

    /**
     * apkPath is concatenated directly and so must end with a separator, e.g. "Game" in
     * "/p/Build/" gives "/p/Build/Game_GameData.apk" and "/p/Build/Game_Installer.apk". Only the
     * GameData copy is made here; the Installer file is written later by
     * outputUnalignedInstallerApk.
     */
    public static boolean createInitialApkFromUnityApk(String apkNameNoExt, String apkPath)
    {
        apkGameDataPath = apkPath + apkNameNoExt + "_GameData.apk";
        apkInstallerPath = apkPath + apkNameNoExt + "_Installer.apk";
        return copy(new File(apkPath + apkNameNoExt + ".apk"), new File(apkGameDataPath));
    }

    /**
     * Removes every entry outside assets/ from the APK
     * @param apkType = 2 for the Installer APK, 3 for the GameData APK
     */
    public static boolean cleanApk(int apkType)
    {
        String apk = apkType == 2 ? apkInstallerPath : apkGameDataPath;
        List<String> command = new ArrayList<String>();
        command.add(LanlaRoApp.androidPlatformToolsPath + "aapt");
        command.add("remove");
        command.add(apk);
        // Every name outside assets/ is collected while the zip is open, then all are removed in
        // one aapt call after it is closed.
        try (ZipFile zipFile = new ZipFile(apk)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (!entry.getName().startsWith("assets/")) {
                    LanlaRoApp.consoleOut("\nRemoving: " + entry.getName());
                    command.add(entry.getName());
                }
            }
        } catch (IOException e) {
            LanlaRoApp.errorOut("\n" + e);
            return false;
        }
        return runTool(null, command.toArray(new String[0]));
    }

    public static boolean prepareUnityStagingAreaFolders()
    {
        // The manifest is the sign that Unity has built into this StagingArea; later steps read
        // it.
        if (!new File(pathStagingArea + "AndroidManifest.xml").isFile()) {
            LanlaRoApp.errorOut("\nNo Unity StagingArea with an AndroidManifest.xml at: " + pathStagingArea +
                                "\nBuild the project for Android in Unity first.");
            return false;
        }
        // Each folder is deleted and recreated empty so output from an earlier run can't end up in
        // the new APK. delete also returns true for a folder that didn't exist, and the && stops
        // before mkdirs when deleting fails.
        for (String folder : new String[] { "gen", "bin" + File.separator + "classes", "lib" }) {
            File dir = new File(pathStagingArea + folder);
            if (!(delete(dir) && dir.mkdirs())) {
                LanlaRoApp.errorOut("\nCan't empty the folder: " + dir);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies each folder of the Installer res folder into the StagingArea's res/, over Unity's files
     */
    public static boolean copyInstallerResFolders(String resPath)
    {
        // listFiles returns null when resPath is not a readable folder; only subfolders are taken,
        // so loose files in resPath are not copied.
        File[] folders = new File(resPath).listFiles(File::isDirectory);
        if (folders == null) {
            LanlaRoApp.errorOut("\nNo Installer res folder at: " + resPath);
            return false;
        }
        for (File folder : folders) {
            LanlaRoApp.consoleOut("\nCopying: " + folder);
            // copy merges: files of the same name replace Unity's, and Unity's other files stay.
            if (!copy(folder, new File(pathStagingArea + "res", folder.getName()))) {
                return false;
            }
        }
        return true;
    }

    public static boolean generateAndCompileRClass()
    {
        // -m creates package folders under gen, and -J writes R.java there from the StagingArea
        // manifest and res, with android.jar given by -I.
        if (!runTool(null, LanlaRoApp.androidPlatformToolsPath + "aapt", "package", "-f", "-m",
                "-J", pathStagingArea + "gen", "-M", pathStagingArea + "AndroidManifest.xml",
                "-S", pathStagingArea + "res", "-I", LanlaRoApp.androidJarPath)) {
            return false;
        }
        List<String> command = new ArrayList<String>();
        // The classes go to bin/classes, one of the inputs of generateDexFile.
        Collections.addAll(command, "javac", "--release", "8", "-d", pathStagingArea + "bin" + File.separator + "classes");
        try (Stream<Path> files = Files.walk(new File(pathStagingArea + "gen").toPath())) {
            // Every .java file under gen, at any depth, is passed to javac.
            files.filter(file -> file.toString().endsWith(".java")).forEach(file -> command.add(file.toString()));
        } catch (IOException e) {
            LanlaRoApp.errorOut("\n" + e);
            return false;
        }
        return runTool(null, command.toArray(new String[0]));
    }

    public static boolean generateDexFile()
    {
        // The R classes and Unity's bin/classes.jar go into one classes.dex at the StagingArea
        // root, where createUnalignedInstallerApk adds it from.
        return runTool(null, LanlaRoApp.androidPlatformToolsPath + "dx", "--dex",
                "--output=" + pathStagingArea + "classes.dex",
                pathStagingArea + "bin" + File.separator + "classes",
                pathStagingArea + "bin" + File.separator + "classes.jar");
    }

    /**
     * Copies Unity's libs/[abi]/*.so to lib/[abi]/, the folder names an APK needs
     */
    public static boolean prepareUnityNativeLibsForApk()
    {
        // E.g. libs/armeabi-v7a/libmain.so becomes lib/armeabi-v7a/libmain.so, in the lib folder
        // that prepareUnityStagingAreaFolders emptied.
        return copy(new File(pathStagingArea + "libs"), new File(pathStagingArea + "lib"));
    }

    public static boolean createUnalignedInstallerApk(boolean debugMode)
    {
        List<String> command = new ArrayList<String>();
        Collections.addAll(command, LanlaRoApp.androidPlatformToolsPath + "aapt", "package", "-f");
        if (debugMode) {
            // With this aapt flag the app is marked debuggable.
            command.add("--debug-mode");
        }
        // Only the manifest and resources are packaged here; the dex file and libs are added next.
        Collections.addAll(command, "-M", pathStagingArea + "AndroidManifest.xml", "-S", pathStagingArea + "res",
                "-I", LanlaRoApp.androidJarPath, "-F", pathStagingArea + unalignedInstallerApk);
        if (!runTool(null, command.toArray(new String[0]))) {
            return false;
        }

        // add the dex file and the native libs, named relative to the StagingArea
        command.clear();
        // aapt stores the names as given, so they are relative, and runTool runs this command in
        // the StagingArea.
        Collections.addAll(command, LanlaRoApp.androidPlatformToolsPath + "aapt", "add", unalignedInstallerApk, "classes.dex");
        try (Stream<Path> files = Files.walk(new File(pathStagingArea + "lib").toPath())) {
            files.filter(Files::isRegularFile).forEach(file ->
                    command.add(new File(pathStagingArea).toPath().relativize(file).toString().replace(File.separatorChar, '/')));
        } catch (IOException e) {
            LanlaRoApp.errorOut("\n" + e);
            return false;
        }
        return runTool(new File(pathStagingArea), command.toArray(new String[0]));
    }

    public static boolean signApkWithDebugKey(String apkPath)
    {
        // The debug keystore in ~/.android, with the standard debug store password, alias and key
        // password.
        return signApkWithUserKey(apkPath, System.getProperty("user.home") + File.separator + ".android" + File.separator + "debug.keystore",
                "android", "androiddebugkey", "android");
    }

    public static boolean signApkWithUserKey(String apkPath, String keystoreFile, String keystorePass, String aliasName, String aliasPass)
    {
        // jarsigner takes the APK and then the alias as its last two arguments.
        return runTool(null, "jarsigner", "-keystore", keystoreFile, "-storepass", keystorePass,
                "-keypass", aliasPass, apkPath, aliasName);
    }

    public static boolean outputUnalignedInstallerApk()
    {
        // The packaged Installer is copied to the path set from the Unity APK; the StagingArea
        // copy is kept.
        return copy(new File(pathStagingArea + unalignedInstallerApk), new File(apkInstallerPath));
    }

    /**
     * Checks the APK with zipalign, and aligns it through a temporary unaligned copy when needed
     * @param apkType = 2 for the Installer APK, 3 for the GameData APK
     */
    public static boolean checkZipAlignStatusForApk(int apkType, boolean copyToStagingArea, boolean autoDeleteTempUnaligned)
    {
        String apk = apkType == 2 ? apkInstallerPath : apkGameDataPath;
        String zipalign = LanlaRoApp.androidSdkToolsPath + "zipalign";
        // "zipalign -c 4" only checks and exits with 0 when entries are already 4-byte aligned,
        // leaving the file untouched.
        if (runTool(null, zipalign, "-c", "4", apk)) {
            LanlaRoApp.consoleOut("\nAPK is already zip aligned: " + apk);
            return true;
        }
        // E.g. "Game_Installer.apk" gives "Game_Installer_unaligned.apk"; (?i) also strips ".APK".
        String tempName = new File(apk).getName().replaceFirst("(?i)\\.apk$", "") + "_unaligned.apk";
        File temp = new File(copyToStagingArea ? pathStagingArea : new File(apk).getParent(), tempName);
        try {
            // The APK is moved away so that zipalign can write the aligned result to the original
            // path; REPLACE_EXISTING replaces a temp file left by an earlier run.
            Files.move(new File(apk).toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LanlaRoApp.errorOut("\n" + e);
            return false;
        }
        // -f lets zipalign overwrite its output file.
        boolean aligned = runTool(null, zipalign, "-f", "4", temp.getPath(), apk);
        if (aligned) {
            LanlaRoApp.consoleOut("\nZip aligned: " + apk);
        }
        if (autoDeleteTempUnaligned) {
            temp.delete();
        }
        return aligned;
    }

    /**
     * Runs a tool, its output to the console pane and its errors to the Errors pane
     * @return true when it exits with 0
     */
    private static boolean runTool(File workingDir, String... command)
    {
        try {
            // Errors go to a temporary file, so the child can't stall on a full error pipe while
            // its output is read to the end.
            File errors = File.createTempFile("lanlaro", ".err");
            // A null working directory means the child runs in this JVM's working directory.
            Process process = new ProcessBuilder(command).directory(workingDir).redirectError(errors).start();
            // readAllBytes returns once the child closes its output, so waitFor afterwards only
            // collects the exit code.
            String output = new String(process.getInputStream().readAllBytes()).trim();
            int exitCode = process.waitFor();
            String errorText = new String(Files.readAllBytes(errors.toPath())).trim();
            errors.delete();
            if (output.length() > 0) {
                LanlaRoApp.consoleOut("\n" + output);
            }
            if (errorText.length() > 0) {
                LanlaRoApp.errorOut("\n" + errorText);
            }
            return exitCode == 0;
        } catch (IOException | InterruptedException e) {
            LanlaRoApp.errorOut("\n" + e);
            return false;
        }
    }

    /**
     * Copies a file, or a folder's files over those of the same name in the target folder
     */
    private static boolean copy(File source, File target)
    {
        // Files.walk visits the source before its contents, so each folder is created before its
        // files. For a single file, relativize gives "", so the copy lands at target itself. E.g.
        // file libs/x86/a.so under source libs goes to target/x86/a.so. A missing source makes
        // walk throw, and false is returned.
        try (Stream<Path> files = Files.walk(source.toPath())) {
            for (Path file : (Iterable<Path>)files::iterator) {
                Path copy = target.toPath().resolve(source.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            LanlaRoApp.errorOut("\nCan't copy " + source + " to " + target + ": " + e);
            return false;
        }
    }

    private static boolean delete(File file)
    {
        try (Stream<Path> files = Files.walk(file.toPath())) {
            // In reverse order each path comes before its parent folder, so files and subfolders
            // are deleted before the folders that hold them.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            // nothing to delete
        }
        // Individual delete results are ignored; success is judged only by the folder being gone.
        return !file.exists();
    }
}
