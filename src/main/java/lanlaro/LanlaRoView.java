package lanlaro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;

/**
 * The application's main frame.
 */
public class LanlaRoView extends FrameView implements ActionListener {

    public LanlaRoView(SingleFrameApplication app)
    {
        super(app);

        initComponents();

        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        // This is a one-shot timer. Each status message is cleared once after messageTimeout
        // milliseconds, and restart() below pushes the deadline back for a newer message.
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Wraps after the last icon, so with 15 icons the index runs 0 to 14 and then back
                // to 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        taskMonitor = new TaskMonitor(getApplication().getContext());
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // The animation is reset only if it is not already running, so overlapping
                    // task starts keep one animation going.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    // The value is reset so that the next determinate progress starts from an
                    // empty bar.
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    String text = (String)(evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // A progress event switches the bar from indeterminate to a real percentage.
                    int value = (Integer)(evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

        // set the utility application close action for our main app frame
        LanlaRoApp.getApplication().getMainFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // set text console output controls to LanlaRoApp class,
        // so we can direct console writes to the text boxes from anywhere
        LanlaRoApp.txtConsole = txtConsole;
        LanlaRoApp.txtError = txtError;

        // set subscriptions for autoscroll on console output
        DefaultCaret caret = (DefaultCaret)txtConsole.getCaret();
        // ALWAYS_UPDATE makes the caret follow appended text, so output scrolls to the bottom even
        // when it is written from the worker thread.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        caret = (DefaultCaret)txtError.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // setup active listener for buttons
        btnStartBuild.addActionListener(this);
        btnResPath.addActionListener(this);

        // setup Installer res folder path -> we need to know this so we can parse the cfg file, etc which are set relative to it
        LanlaRoApp.consoleOut("\nTrying to load Installer res folder path from cfg file at: " + LanlaRoApp.toolsPath);
        // This must run before the SDK lookup and any automatic build start, because the build
        // copies resources from installerResPath.
        setupInstallerResPath(false);

        // get Unity Android sdk root folder path from our Eclipse external tools setting
        // get currently latest android platform jar directory for our android.jar path
        // (the android.jar is needed for our R.java class compilation)
        String androidSdkRoot = BuilderUtils.getUnityAndroidSDKRootSetting();
        // Without an SDK root none of the tool or jar paths can be built. The constructor
        // therefore returns early and skips the debug-flag handling below, so the build is never
        // started automatically.
        if (androidSdkRoot.trim().length() == 0) {
            LanlaRoApp.errorOut("\nUnity Android SDK Root Path hasn't been set! The build process can't continue!!!\n" +
                                       "Quit, setup Unity Android Sdk root path, make sure you have the latest Android API installed and try building again.");

            // return here, since we can't continue with the build process at all
            return;
        }
        else {
            LanlaRoApp.androidSdkToolsPath = androidSdkRoot + File.separator + "tools" + File.separator;
            LanlaRoApp.androidPlatformToolsPath = androidSdkRoot + File.separator + "platform-tools" + File.separator;
            // Starts at zero so that any parsed API level replaces it. It stays zero only if no
            // matching platform folder was parsed.
            int maxApiLevelFound = 0;

            // load android API substring list into String array
            File searchDir = new File(androidSdkRoot + File.separator + "platforms");
            String[] files = searchDir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith("android-");
                }
            });

            // parse found API directories, keep the highest API level (none when the platforms
            // folder is missing or can't be read)
            for (int i = 0; files != null && i < files.length; i++) {
                // Only names holding "android-" are parsed, and the API level is whatever follows
                // the last dash; for example "android-19" gives 19. The highest level seen wins,
                // so android-8, android-19 and android-10 together give 19. A non-numeric level,
                // as a preview platform such as android-P has, counts as 0.
                if (files[i].toLowerCase().contains("android-")) {
                    String strApiLevel = files[i].substring(files[i].lastIndexOf("-") + 1);
                    int apiLevel = strApiLevel.matches("\\d+") ? Integer.parseInt(strApiLevel) : 0;
                    if (maxApiLevelFound < apiLevel) {
                        maxApiLevelFound = apiLevel;
                    }
                }
            }

            // generate easy wise path to android.jar, based on Unity SDK root path
            LanlaRoApp.androidJarPath = androidSdkRoot + File.separator + "platforms" +
                                               File.separator + "android-" + maxApiLevelFound + 
                                               File.separator + "android.jar";

            LanlaRoApp.consoleOut("\nLatest Android API found: " + LanlaRoApp.androidJarPath);
        }

        // setup debug flags controls and start build process automatically if needed
        if (LanlaRoApp.packageDebugFlag.equalsIgnoreCase("debugModeOff")) {
            // hide gui control
            btnStartBuild.setVisible(false);
            btnResPath.setVisible(false);
            checkBoxDebugMode.setSelected(false);
            checkBoxDebugMode.setEnabled(false);
            checkBoxDebugSign.setEnabled(false);

            // start build immediately
            startBuildTask();
        }
        else if (LanlaRoApp.packageDebugFlag.equalsIgnoreCase("debugModeOn")) {
            // hide gui control
            btnStartBuild.setVisible(false);
            checkBoxDebugMode.setSelected(true);
            checkBoxDebugMode.setEnabled(false);
            checkBoxDebugSign.setEnabled(false);

            // start build immediately
            startBuildTask();
        }
        else {
            // we will manually start the process when user presses "start" button
            btnStartBuild.setVisible(true);
            btnResPath.setVisible(true);
            checkBoxDebugMode.setEnabled(true);
            checkBoxDebugSign.setEnabled(true);
        }
    }

    /**
     * Setup, load, parse and/or save Installer Eclipse project res folder path
     * @param changeResPath = Flag stating that we should temporarily disregard the cfg file and directly change res path
     */
    public final boolean setupInstallerResPath(boolean changeResPath)
    {
        // load last known Installer res path from cfg file
        String installerResPath = BuilderUtils.loadResPathFromCfgFile();
        // The saved path is reused only when it is non-empty, exists on disk, ends with "res", and
        // no change was requested. In every other case the user is asked to pick the folder again.
        if (installerResPath.trim().length() == 0 || !new File(installerResPath.trim()).exists() || !installerResPath.endsWith("res") || changeResPath) {

            // we have no cfg file saved, our Installer res folder path is not yet valid or we want to change the settings
            // so we should setup the Installer res folder path manually
            JFileChooser resPathChooser = new JFileChooser();
            resPathChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The chooser opens at the current default res path, so after a change request it
            // starts from the folder last in use.
            resPathChooser.setCurrentDirectory(new File(LanlaRoApp.installerResPath));
            resPathChooser.setDialogTitle("Set your Installer Eclipse project res folder path...");
            int outcome = resPathChooser.showOpenDialog(LanlaRoApp.getApplication().getMainFrame());
            // Cancelling resets the debug flag to "debugModeAsk" and returns false. Any other
            // chooser outcome falls through to the success return below.
            if (outcome == JFileChooser.CANCEL_OPTION) {
                LanlaRoApp.consoleOut("\nUser canceled Installer res folder path selection...");

                // set default package debug flag to ask
                LanlaRoApp.packageDebugFlag = "debugModeAsk";

                // return here, since we can't continue with the build process at all
                return false;
            }
            else if (outcome == JFileChooser.APPROVE_OPTION) {
                // The chosen folder is saved to the cfg file right away, so later runs skip the
                // chooser while the path stays valid.
                LanlaRoApp.installerResPath = resPathChooser.getSelectedFile().getAbsolutePath();
                LanlaRoApp.consoleOut("\nUser selected Installer res folder path is:" + LanlaRoApp.installerResPath);

                // once we have established the Installer res folder path, we should save it to our cfg file
                BuilderUtils.saveResPathToCfgFile(LanlaRoApp.installerResPath);
            }
        }
        else {
            // overwrite our default Installer res path with the one loaded from cfg file
            LanlaRoApp.installerResPath = installerResPath;

            // we have an existing cfg file with saved Installer res path, so lets keep working with it
            // remember to remove separator char, just like we do at user config setup
            if (LanlaRoApp.installerResPath.trim().endsWith(File.separator)) {
                LanlaRoApp.installerResPath = LanlaRoApp.installerResPath.trim()
                        .substring(0, LanlaRoApp.installerResPath.trim().length() - 1);
            }

            LanlaRoApp.consoleOut("\nInstaller res folder path from cfg file is: " + LanlaRoApp.installerResPath);
        }

        // all went okay so we just return "success" status
        return true;
    }

    // start tasks
    public final void startBuildTask()
    {
        Task buildTask = createBuildTask();
        // Making the task the foreground task is what routes its started, done, message and
        // progress events to the status bar listener.
        taskMonitor.setForegroundTask(buildTask);
        buildTask.execute();
    }

    public final void startSignApkTask()
    {
        Task signApkTask = createApkSignTask();
        taskMonitor.setForegroundTask(signApkTask);
        signApkTask.execute();
    }

    /**
     * Create Build Task that handles whole package building process
     */
    public Task createBuildTask()
    {
        Task buildTask = new Task(getApplication()) {
            @Override
            protected Object doInBackground()
                throws Exception {
                    // NOTE : Parts of this process depend on the checkbox selection
                    LanlaRoApp.consoleOut("\nCreating initial GameData APK from Unity generated APK...");
                    // Each step returns false on failure. The task then logs the step and returns
                    // immediately, so later steps never run on a partly built APK.
                    if (BuilderUtils.createInitialApkFromUnityApk(LanlaRoApp.inputApkNameNoExt,
                            LanlaRoApp.inputApkPath) == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed at createInitialApkFromUnityApk(...)!");
                        return null;
                    }

                    // clean the initial APK
                    LanlaRoApp.consoleOut("\nCleaning initial APK...");
                    LanlaRoApp.consoleOut("\n-------------------------------------------");
                    if (BuilderUtils.cleanApk(3) == false)
                    {
                        LanlaRoApp.errorOut("\nError! Android Builder failed at cleanApk(3)!");
                        return null;
                    }
                    LanlaRoApp.consoleOut("\n-------------------------------------------");
                    LanlaRoApp.consoleOut("\nFinished cleaning APK...");

                    // rebuild Installer APK
                    LanlaRoApp.consoleOut("\n\nRebuilding Installer APK...");
                    LanlaRoApp.consoleOut("\n-------------------------------------------");
                    LanlaRoApp.consoleOut("\nStep 1: Preparing Unity StagingArea folders...");
                    if (BuilderUtils.prepareUnityStagingAreaFolders() == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed in Step 1: prepareUnityStagingAreaFolders()");
                        return null;
                    }

                    LanlaRoApp.consoleOut("\n\nStep 2: Copying Installer Android resources folder to the StagingArea...");
                    if (BuilderUtils.copyInstallerResFolders(LanlaRoApp.installerResPath) == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed in Step 2: copyInstallerResFolders(...)");
                        return null;
                    }

                    LanlaRoApp.consoleOut("\n\nStep 3: Generating and compiling R.java class...");
                    if (BuilderUtils.generateAndCompileRClass() == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed in Step 3: generateAndCompileRClass()");
                        return null;
                    }

                    LanlaRoApp.consoleOut("\n\nStep 4: Generating DEX file...");
                    if (BuilderUtils.generateDexFile() == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed in Step 4: generateDexFile()");
                        return null;
                    }

                    // prepare Unity native libraries for packaging
                    LanlaRoApp.consoleOut("\n\nStep 5: Preparing Unity native libs for packaging...");
                    if (BuilderUtils.prepareUnityNativeLibsForApk() == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed in Step 5: prepareUnityNativeLibsForApk()");
                        return null;
                    }

                    // build final Installer APK
                    LanlaRoApp.consoleOut("\n\nStep 6: Creating Installer unaligned APK...");
                    // The debug-mode checkbox is read here on the worker thread. Its state was
                    // locked before the task started, either by the constructor or by the Start
                    // button handler.
                    if (BuilderUtils.createUnalignedInstallerApk(checkBoxDebugMode.isSelected()) == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed in Step 6: createUnalignedInstallerApk()");
                        return null;
                    }

                    // When debug signing is checked, the unaligned APK in the StagingArea is
                    // signed before it is copied out in Step 8. Otherwise the signing choice is
                    // offered after both APKs are finished.
                    if (checkBoxDebugSign.isSelected()) {
                        LanlaRoApp.consoleOut("\n\nStep 7: Signing Installer unaligned APK with debug certificate...");
                        if (BuilderUtils.signApkWithDebugKey(BuilderUtils.pathStagingArea + "installer_unaligned.apk") == false) {
                            LanlaRoApp.errorOut("\nError! Android Builder failed in Step 7: signApkWithDebugKey(...)");
                            return null;
                        }
                    }

                    LanlaRoApp.consoleOut("\n\nStep 8: Outputting Installer unaligned APK to user selected path:\n" + BuilderUtils.apkInstallerPath);
                    if (BuilderUtils.outputUnalignedInstallerApk() == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed in Step 8: outputUnalignedInstallerApk()");
                        return null;
                    }

                    // check zipalign status and apply if needed
                    LanlaRoApp.consoleOut("\n\nStep 9: Applying zipalign for Installer APK...");
                    // Mode 2 targets the user-facing Installer APK in place without copying it to
                    // the StagingArea. The temporary unaligned file is deleted afterwards.
                    if (BuilderUtils.checkZipAlignStatusForApk(2 /** user APK */, false /** copy user APK to StagingArea */, true /** auto delete temp unaligned */) == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed in Step 9: checkZipAlignStatusForApk(...)");
                        return null;
                    }

                    // Output stats
                    LanlaRoApp.consoleOut("\n-------------------------------------------");
                    LanlaRoApp.consoleOut("\nFinished generating Installer APK");
                    LanlaRoApp.consoleOut("\n-------------------------------------------");
                    LanlaRoApp.consoleOut("\n\nApplying zipalign for GameData APK...");
                    LanlaRoApp.consoleOut("\n-------------------------------------------");

                    // zipalign the GameData APK
                    if (BuilderUtils.checkZipAlignStatusForApk(3, true, true) == false) {
                        LanlaRoApp.errorOut("\nError! Android Builder failed while zip aligning the GameData APK " + BuilderUtils.apkGameDataPath);
                        return null;
                    }

                    LanlaRoApp.consoleOut("\n-------------------------------------------");
                    LanlaRoApp.consoleOut("\nFinished generating the APK files...");
                    LanlaRoApp.consoleOut("\n\n===========================================");
                    if (checkBoxDebugSign.isSelected() == false) {

                        // Process Sign APK query as a Yes/No dialog
                        int result = JOptionPane.showConfirmDialog(LanlaRoApp.getApplication().getMainFrame(), "Sign generated APK?", "", JOptionPane.YES_NO_OPTION);
                        // Answering No signs with the debug certificate and zipaligns again. Any
                        // other answer, including closing the dialog, opens the sign dialog for a
                        // user key.
                        if (result == JOptionPane.NO_OPTION) {
                            LanlaRoApp.consoleOut("\n\nSigning Installer APK with debug certificate...");
                            if (BuilderUtils.signApkWithDebugKey(BuilderUtils.apkInstallerPath) == false) {
                                LanlaRoApp.errorOut("\nError! Android Builder failed in post debug sign step!");
                                return null;
                            }

                            // apply zipalign on the signed APK
                            LanlaRoApp.consoleOut("\n\nApplying zipalign for Installer APK...");
                            // Alignment is applied again because signing rewrites the APK after
                            // the Step 9 alignment.
                            if (BuilderUtils.checkZipAlignStatusForApk(2 /** user APK */, false /** copy user APK to StagingArea */, true /** auto delete temp unaligned */) == false) {
                                LanlaRoApp.errorOut("\nError! Android Builder failed while zip aligning the user signed APK while post debug signing " + BuilderUtils.apkInstallerPath);
                                return null;
                            }

                            // Output stats
                            LanlaRoApp.consoleOut("\n\nYou can close this abomination!");
                            LanlaRoApp.consoleOut("\nFinished creating:\n");
                            LanlaRoApp.consoleOut("\n" + BuilderUtils.apkInstallerPath);
                            LanlaRoApp.consoleOut("\n" + BuilderUtils.apkGameDataPath);
                            LanlaRoApp.consoleOut("\n===========================================");
                        }
                        else {
                            // run the apk sign dialog for advanced key signing
                            showApkSignDialog();
                        }
                    }
                    else {
                        // Output stats
                        LanlaRoApp.consoleOut("\n\nYou can close this abomination!");
                        LanlaRoApp.consoleOut("\nFinished creating:\n");
                        LanlaRoApp.consoleOut("\n" + BuilderUtils.apkInstallerPath);
                        LanlaRoApp.consoleOut("\n" + BuilderUtils.apkGameDataPath);
                        LanlaRoApp.consoleOut("\n===========================================");
                    }

                    return null;
            }
        };

        return buildTask;
    }

    /**
     * Create Build Task that handles the final APK signing after the rebuild process
     */
    public Task createApkSignTask()
    {
        Task apkSignTask = new Task(getApplication()) {

            @Override
            protected Object doInBackground()
                throws Exception {
                    // This assumes showApkSignDialog has already created the dialog. The field is
                    // null until then.
                    // Sign APK with user certificate if apkSignDialog canSignApk flag is set
                    if (apkSignDialog.canSignApk)
                    {
                        // load the dialog control strings into locals for better code readability
                        String keystoreFile = apkSignDialog.txtKeystoreFile.getText().trim();
                        String keystorePass = apkSignDialog.txtKeystorePass.getText().trim();
                        // The alias comes from the dialog's list selection, unlike the other
                        // values, which are trimmed text fields.
                        String aliasName = apkSignDialog.listAlias.getSelectedItem().toString();
                        String aliasPass = apkSignDialog.txtAliasPass.getText().trim();

                        // sign user APK with user certificate settings
                        LanlaRoApp.consoleOut("\n\nSigning Installer APK with user certificate...");
                        if (BuilderUtils.signApkWithUserKey(BuilderUtils.apkInstallerPath,
                                keystoreFile, keystorePass, aliasName, aliasPass) == false) {
                            LanlaRoApp.errorOut("\nError while trying to sign APK with user certificate:");
                            LanlaRoApp.errorOut("\nAPK File: " + BuilderUtils.apkInstallerPath);
                            LanlaRoApp.errorOut("\nKeystore file: " + keystoreFile);
                            // Passwords are masked in the error output, while the file and alias
                            // are printed so the failing input can be identified.
                            LanlaRoApp.errorOut("\nKeystore pass: ****");
                            LanlaRoApp.errorOut("\nAlias name: " + aliasName);
                            LanlaRoApp.errorOut("\nAlias pass: ****");

                            // return here, since APK signing failed, and just leave it to the user to find out
                            return null;
                        }

                        // apply zipalign on the user signed APK
                        LanlaRoApp.consoleOut("\n\nApplying zipalign for Installer APK...");
                        // A user-key signature also has to be zipaligned again, for the same
                        // reason as the debug-sign path.
                        if (BuilderUtils.checkZipAlignStatusForApk(2 /** user APK */, false /** copy user APK to StagingArea */, true /** auto delete temp unaligned */) == false) {
                            LanlaRoApp.errorOut("\nError! Android Builder failed while zip aligning the user signed APK:" + BuilderUtils.apkInstallerPath);
                            return null;
                        }
                    }

                    // Output stats
                    LanlaRoApp.consoleOut("\n\n===========================================");
                    LanlaRoApp.consoleOut("\nYou can close this abomination!");
                    if (apkSignDialog.canSignApk) {
                        LanlaRoApp.consoleOut("\nFinished creating and signing:");
                    } else {
                        LanlaRoApp.consoleOut("\nFinished creating:");
                    }
                    LanlaRoApp.consoleOut("\n" + BuilderUtils.apkInstallerPath);
                    LanlaRoApp.consoleOut("\n" + BuilderUtils.apkGameDataPath);
                    LanlaRoApp.consoleOut("\n===========================================");

                    return null;
            }
        };

        return apkSignTask;
    }

    @Action
    public void showAboutBox() {
        // The about box is created once and reused on later calls.
        if (aboutBox == null) {
            JFrame mainFrame = LanlaRoApp.getApplication().getMainFrame();
            aboutBox = new LanlaRoAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        LanlaRoApp.getApplication().show(aboutBox);
    }

    public void showApkSignDialog()
    {
        // The dialog is created once and modal, and it is handed this view as its owner. Its
        // fields keep their values between shows, and the sign task reads them from there.
        if (apkSignDialog == null) {
            JFrame mainFrame = LanlaRoApp.getApplication().getMainFrame();
            apkSignDialog = new LanlaRoApkSignDialog(mainFrame, true);
            apkSignDialog.owner = this;
            apkSignDialog.setLocationRelativeTo(mainFrame);
        }
        LanlaRoApp.getApplication().show(apkSignDialog);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        txtConsoleScroll = new javax.swing.JScrollPane();
        txtConsole = new javax.swing.JTextArea();
        txtErrorScroll = new javax.swing.JScrollPane();
        txtError = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        checkBoxDebugMode = new javax.swing.JCheckBox();
        btnStartBuild = new javax.swing.JButton();
        btnResPath = new javax.swing.JButton();
        checkBoxDebugSign = new javax.swing.JCheckBox();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N

        txtConsoleScroll.setAutoscrolls(true);
        txtConsoleScroll.setName("txtConsoleScroll"); // NOI18N

        txtConsole.setColumns(20);
        txtConsole.setEditable(false);
        txtConsole.setLineWrap(true);
        txtConsole.setRows(5);
        txtConsole.setName("txtConsole"); // NOI18N
        txtConsoleScroll.setViewportView(txtConsole);

        txtErrorScroll.setAutoscrolls(true);
        txtErrorScroll.setName("txtErrorScroll"); // NOI18N

        txtError.setColumns(20);
        txtError.setEditable(false);
        txtError.setLineWrap(true);
        txtError.setRows(5);
        txtError.setName("txtError"); // NOI18N
        txtErrorScroll.setViewportView(txtError);

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(lanlaro.LanlaRoApp.class).getContext().getResourceMap(LanlaRoView.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        checkBoxDebugMode.setText(resourceMap.getString("checkBoxDebugMode.text")); // NOI18N
        checkBoxDebugMode.setName("checkBoxDebugMode"); // NOI18N

        btnStartBuild.setText(resourceMap.getString("btnStartBuild.text")); // NOI18N
        btnStartBuild.setName("btnStartBuild"); // NOI18N

        btnResPath.setText(resourceMap.getString("btnResPath.text")); // NOI18N
        btnResPath.setName("btnResPath"); // NOI18N

        checkBoxDebugSign.setSelected(true);
        checkBoxDebugSign.setText(resourceMap.getString("checkBoxDebugSign.text")); // NOI18N
        checkBoxDebugSign.setName("checkBoxDebugSign"); // NOI18N

        org.jdesktop.layout.GroupLayout mainPanelLayout = new org.jdesktop.layout.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .add(9, 9, 9)
                .add(jLabel2)
                .addContainerGap(610, Short.MAX_VALUE))
            .add(mainPanelLayout.createSequentialGroup()
                .add(8, 8, 8)
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(checkBoxDebugMode)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(checkBoxDebugSign)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(btnStartBuild)
                .add(18, 18, 18)
                .add(btnResPath)
                .addContainerGap(67, Short.MAX_VALUE))
            .add(org.jdesktop.layout.GroupLayout.TRAILING, txtErrorScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 786, Short.MAX_VALUE)
            .add(txtConsoleScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 786, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, mainPanelLayout.createSequentialGroup()
                .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(checkBoxDebugMode)
                    .add(checkBoxDebugSign)
                    .add(btnStartBuild)
                    .add(btnResPath))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtConsoleScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
                .add(14, 14, 14)
                .add(jLabel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 20, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtErrorScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE))
        );

        menuBar.setName("menuBar"); // NOI18N

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        ActionMap actionMap = org.jdesktop.application.Application.getInstance(lanlaro.LanlaRoApp.class).getContext().getActionMap(LanlaRoView.class, this);
        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        org.jdesktop.layout.GroupLayout statusPanelLayout = new org.jdesktop.layout.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(statusPanelSeparator, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 786, Short.MAX_VALUE)
            .add(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(statusMessageLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 590, Short.MAX_VALUE)
                .add(progressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(statusPanelLayout.createSequentialGroup()
                .add(statusPanelSeparator, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(statusPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(statusMessageLabel)
                    .add(statusAnimationLabel)
                    .add(progressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(3, 3, 3))
        );

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents

    // Handle actionPerformed commands
    public void actionPerformed(ActionEvent evt) {
        // Sources are compared by identity because both buttons share this listener.
        if (evt.getSource() == btnStartBuild) {
            btnStartBuildActionPerformed(evt);
        } else if (evt.getSource() == btnResPath) {
            btnResPathActionPerformed(evt);
        }
    }

    private void btnStartBuildActionPerformed(ActionEvent evt)
    {
        // hide gui controls
        btnStartBuild.setVisible(false);
        btnResPath.setVisible(false);
        checkBoxDebugMode.setEnabled(false);
        checkBoxDebugSign.setEnabled(false);

        // start the build process
        startBuildTask();
    }

    private void btnResPathActionPerformed(ActionEvent evt)
    {
        // manually choose Installer res path, override any existing cfg file saves, if any
        setupInstallerResPath(true);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton btnResPath;
    public javax.swing.JButton btnStartBuild;
    public javax.swing.JCheckBox checkBoxDebugMode;
    public javax.swing.JCheckBox checkBoxDebugSign;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JPanel mainPanel;
    public javax.swing.JMenuBar menuBar;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    public javax.swing.JPanel statusPanel;
    public javax.swing.JTextArea txtConsole;
    public javax.swing.JScrollPane txtConsoleScroll;
    public javax.swing.JTextArea txtError;
    public javax.swing.JScrollPane txtErrorScroll;
    // End of variables declaration//GEN-END:variables

    private TaskMonitor taskMonitor;
    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * The array size sets how many StatusBar.busyIcons[i] resources the constructor loads, here 0
     * to 14.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;

    private JDialog aboutBox;
    /**
     * This holds the sign dialog once it has been shown; the sign task reads its fields.
     */
    private LanlaRoApkSignDialog apkSignDialog;
}
