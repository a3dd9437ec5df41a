package lanlaro;

import java.io.File;

import javax.swing.JTextArea;

import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class LanlaRoApp extends SingleFrameApplication {

    // console output controls, set by the view
    public static JTextArea txtConsole;
    public static JTextArea txtError;

    // the Unity project folder the program is started in, and the Installer Eclipse project res folder
    public static String toolsPath = new File("").getAbsolutePath() + File.separator;
    /**
     * The working folder until a res path is loaded or chosen.
     */
    public static String installerResPath = toolsPath;

    // debugModeOff, debugModeOn or debugModeAsk
    public static String packageDebugFlag = "debugModeAsk";

    // Unity generated APK folder (with trailing separator) and file name without extension
    public static String inputApkPath;
    public static String inputApkNameNoExt;

    // Android SDK paths, set by the view
    public static String androidSdkToolsPath;
    public static String androidPlatformToolsPath;
    public static String androidJarPath;

    // the main view, once its constructor is done
    private LanlaRoView mainView;

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // mainView stays null until the constructor returns, so getMainView calls made from inside
        // it fall through to super.
        mainView = new LanlaRoView(this);
        show(mainView);
    }

    /**
     * The view asks for the main frame while it is being made, which makes a stand-in main view; once it
     * is made, it is the main view, so that its frame is the main frame that closing exits.
     */
    @Override public FrameView getMainView() {
        return mainView == null ? super.getMainView() : mainView;
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of LanlaRoApp
     */
    public static LanlaRoApp getApplication() {
        return Application.getInstance(LanlaRoApp.class);
    }

    public static void consoleOut(String text) {
        System.out.print(text);
        // Printed to stdout too, so output can be read outside the window; the view must set
        // txtConsole before the first call.
        txtConsole.append(text);
    }

    public static void errorOut(String text) {
        System.err.print(text);
        txtError.append(text);
    }

    /**
     * Main method launching the application.
     * @param args the Unity generated APK, then optionally debugModeOff or debugModeOn
     */
    public static void main(String[] args) {
        // args[0] is required; a relative path resolves against the working folder.
        File inputApk = new File(args[0]).getAbsoluteFile();
        inputApkPath = inputApk.getParent() + File.separator;
        // The extension is stripped in any case: "Game.APK" gives "Game".
        inputApkNameNoExt = inputApk.getName().replaceFirst("(?i)\\.apk$", "");
        // Only debugModeOff or debugModeOn, in any case, replace the default; anything else keeps
        // debugModeAsk.
        if (args.length > 1 && args[1].matches("(?i)debugModeO(ff|n)")) {
            packageDebugFlag = args[1];
        }
        launch(LanlaRoApp.class, args);
    }
}
