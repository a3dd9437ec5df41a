package lanlaro;

import static lanlaro.LanlaRoAppTest.*;
import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Runs the program in this JVM, started in the Unity project folder that surefire works in, and
 * drives its windows as a user does.
 */
public class ManualBuildTest {

    @Test
    public void manualBuildsAreSignedAsAnswered() throws Exception {
        // The program takes toolsPath from the working folder and runs in this JVM, so the project
        // must be that folder.
        File project = new File("").getAbsoluteFile();
        String apk = unityProject(project);
        String installer = apk.replace(".apk", "_Installer.apk");
        File cfg = new File(project, "LanlaRo.cfg");
        // Without the cfg file the program opens the folder chooser at startup.
        cfg.delete();
        File emptyRes = new File(project, "res");
        emptyRes.mkdir();

        // no cfg file: the chooser asks for the res folder and saves it
        LanlaRoApp.main(new String[] { apk });
        choose(emptyRes);
        waitForText(cfg, emptyRes.getPath());
        LanlaRoView view = waitFor(() -> (LanlaRoView)LanlaRoApp.getApplication().getMainView(), "the main view");

        // the Res path button changes it
        SwingUtilities.invokeLater(() -> view.btnResPath.doClick());
        choose(new File(INSTALLER_RES));
        waitForText(cfg, INSTALLER_RES);

        // Debug sign unchecked, answered No: signed with the debug key
        SwingUtilities.invokeAndWait(() -> view.checkBoxDebugSign.setSelected(false));
        // The console length before the build, so only text written afterwards matches.
        int mark = startBuild(view, JOptionPane.NO_OPTION);
        waitForPane(LanlaRoApp.txtConsole, mark, "Finished creating:");
        assertSigned(installer, "CN=Android Debug");
        assertAligned(installer);

        // answered Yes: signed with the key chosen in the sign dialog, once its alias password is right
        File keystore = new File(project, "user.keystore");
        keystore.delete();
        run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "storepass",
                "-alias", "user", "-keypass", "aliaspass", "-keyalg", "RSA", "-dname", "CN=Test User");
        startBuild(view, JOptionPane.YES_OPTION);
        LanlaRoApkSignDialog dialog = waitFor(() -> (LanlaRoApkSignDialog)showing(LanlaRoApkSignDialog.class), "the sign dialog");
        // The error pane keeps earlier messages; only text after this length counts.
        mark = LanlaRoApp.txtError.getText().length();
        SwingUtilities.invokeAndWait(() -> {
            dialog.txtKeystoreFile.setText(keystore.getPath());
            dialog.txtKeystorePass.setText("storepass");
            // setText fires no focus events, so the focus-lost handling that fills the alias list
            // is called directly; the assertion below checks it holds "user".
            for (FocusListener listener : dialog.txtKeystorePass.getFocusListeners()) {
                listener.focusLost(new FocusEvent(dialog.txtKeystorePass, FocusEvent.FOCUS_LOST));
            }
            dialog.txtAliasPass.setText("wrongpass");
            dialog.btnSign.doClick();
        });
        assertEquals("user", dialog.listAlias.getSelectedItem());
        waitForPane(LanlaRoApp.txtError, mark, "Error while trying to sign APK with user certificate:");

        mark = LanlaRoApp.txtConsole.getText().length();
        SwingUtilities.invokeAndWait(() -> {
            dialog.txtAliasPass.setText("aliaspass");
            dialog.btnSign.doClick();
        });
        waitForPane(LanlaRoApp.txtConsole, mark, "Finished creating and signing:");
        assertSigned(installer, "CN=Test User");
        assertAligned(installer);

        // Cancel: nothing more is signed
        mark = LanlaRoApp.txtConsole.getText().length();
        SwingUtilities.invokeAndWait(() -> dialog.btnCancel.doClick());
        waitForPane(LanlaRoApp.txtConsole, mark, "Finished creating:");
    }

    /** Clicks Start, even once it is hidden, and answers "Sign generated APK?"; the console's length before */
    static int startBuild(LanlaRoView view, int answer) throws Exception {
        int mark = LanlaRoApp.txtConsole.getText().length();
        SwingUtilities.invokeAndWait(() -> view.btnStartBuild.doClick());
        // The answer is set on the JOptionPane inside the dialog, the first component of its
        // content pane.
        JDialog question = waitFor(() -> (JDialog)showing(JOptionPane.class), "Sign generated APK?");
        SwingUtilities.invokeAndWait(() -> ((JOptionPane)question.getContentPane().getComponent(0)).setValue(answer));
        return mark;
    }

    static void choose(File folder) throws Exception {
        JDialog dialog = waitFor(() -> (JDialog)showing(JFileChooser.class), "the folder chooser");
        JFileChooser chooser = (JFileChooser)dialog.getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
        });
    }

    /** The showing window that is of that class, or whose content is */
    static Window showing(Class<?> type) {
        for (Window window : Window.getWindows()) {
            // A dialog's first content component is checked too, since a JOptionPane or
            // JFileChooser sits inside a plain JDialog.
            if (window.isShowing() && (type.isInstance(window) || window instanceof JDialog
                    && type.isInstance(((JDialog)window).getContentPane().getComponent(0)))) {
                return window;
            }
        }
        return null;
    }

    static void waitForPane(JTextArea area, int from, String text) throws Exception {
        // Searches only from the mark, so messages from earlier builds don't end the wait.
        waitFor(() -> area.getText().indexOf(text, from) >= 0 ? text : null, text);
    }
}
