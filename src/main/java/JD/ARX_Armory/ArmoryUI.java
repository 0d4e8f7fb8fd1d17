/*
 * Runs a Swing window that logs messages and keeps the user's settings in volatile fields shared
 * with other threads. main builds the window and gives it a ScreenScanner. It then connects
 * through LogiArx and pushes update.html from the jar as the shown page. Only after that does it
 * start the scanner and a QueueProcessor, each on its own thread. Any thread may log through
 * updateText, which passes the append to the Swing event thread; updateTextDB does the same only
 * while the Debug box is ticked. Calibration runs off the event thread, and its button stays
 * disabled until it ends.
 */
package JD.ARX_Armory;

import com.logitech.gaming.LogiArx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class ArmoryUI extends javax.swing.JFrame {

    // shared with the ScreenScanner and QueueProcessor threads
    public volatile String currentMessage = "";
    public volatile boolean standingByForNewNameToStart = true;
    /**
     * True from the Calibrate click until the calibration thread has run both scanner calls, so
     * the flag covers fixPixelOffsets as well as calibrateScreen.
     */
    public volatile boolean inCalibrationMode = false;
    public volatile boolean debugMode = false;
    public volatile boolean showOnDesktopToo = false;
    /**
     * Index into the full language list, with the Americas and Europe headings counted, so 1 is
     * English (US), 5 is German and 14 is Chinese (China).
     */
    public volatile int userLanguage = 1;
    /**
     * Index of Summary, PvE or PvP; 0 matches the box's default first item.
     */
    public volatile int landingPageInt = 0;
    /**
     * When started from main, this is set right after construction and before the window is queued
     * to show, so the Calibrate handler finds it set.
     */
    private ScreenScanner theScanner;

    /** Creates new form ArmoryUI */
    public ArmoryUI() {
        initComponents();
    }

    /**
     * Builds a fixed-size window laid out in absolute pixels: the log fills 500 by 250 at the top,
     * the combo boxes and check boxes sit in two rows under it, and three 160-wide buttons share
     * the bottom row; each listener only forwards to its handler method.
     */
    private void initComponents() {

        logScrollPane = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();
        languageLabel = new javax.swing.JLabel();
        languageComboBox = new javax.swing.JComboBox<>();
        landingPageLabel = new javax.swing.JLabel();
        landingPageComboBox = new javax.swing.JComboBox<>();
        showOnDesktopCheckBox = new javax.swing.JCheckBox();
        debugCheckBox = new javax.swing.JCheckBox();
        calibrateButton = new javax.swing.JButton();
        helpButton = new javax.swing.JButton();
        aboutButton = new javax.swing.JButton();

        // Closing the window ends the whole JVM, so the scanner and queue threads stop with it.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Arx Armory");
        setPreferredSize(new java.awt.Dimension(530, 430));
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        logArea.setEditable(false);
        logArea.setColumns(20);
        logArea.setLineWrap(true);
        logArea.setRows(5);
        logArea.setWrapStyleWord(true);
        logScrollPane.setViewportView(logArea);

        getContentPane().add(logScrollPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 500, 250));

        languageLabel.setText("Language");
        getContentPane().add(languageLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 275, -1, -1));

        languageComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Americas", "English (US)", "Spanish (Mexico)", "Portuguese (Brazil)", "Europe", "German", "English (Europe)", "Spanish (Spain)", "French", "Italian", "Portuguese (Portugal)", "Russian", "Korean", "Chinese (Taiwan)", "Chinese (China)" }));
        // The index is set before addActionListener, so no event reaches the handler for it; the
        // field's own initial 1 keeps userLanguage in step with this selection.
        languageComboBox.setSelectedIndex(1);
        languageComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                languageComboBoxActionPerformed(evt);
            }
        });
        getContentPane().add(languageComboBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 270, 180, -1));

        landingPageLabel.setText("Landing page");
        getContentPane().add(landingPageLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 310, -1, -1));

        landingPageComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Summary", "PvE", "PvP" }));
        landingPageComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                landingPageComboBoxActionPerformed(evt);
            }
        });
        getContentPane().add(landingPageComboBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 305, 180, -1));

        showOnDesktopCheckBox.setText("Show on desktop too");
        showOnDesktopCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showOnDesktopCheckBoxActionPerformed(evt);
            }
        });
        getContentPane().add(showOnDesktopCheckBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 270, -1, -1));

        debugCheckBox.setText("Debug");
        debugCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                debugCheckBoxActionPerformed(evt);
            }
        });
        getContentPane().add(debugCheckBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 305, -1, -1));

        calibrateButton.setText("Calibrate");
        calibrateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                calibrateButtonActionPerformed(evt);
            }
        });
        getContentPane().add(calibrateButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 350, 160, -1));

        helpButton.setText("Help");
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });
        getContentPane().add(helpButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 350, 160, -1));

        aboutButton.setText("About");
        aboutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutButtonActionPerformed(evt);
            }
        });
        getContentPane().add(aboutButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(350, 350, 160, -1));

        pack();
        setLocationRelativeTo(null);
    }

    private void languageComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_languageComboBoxActionPerformed
        userLanguage = languageComboBox.getSelectedIndex();
    }//GEN-LAST:event_languageComboBoxActionPerformed

    private void landingPageComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_landingPageComboBoxActionPerformed
        landingPageInt = landingPageComboBox.getSelectedIndex();
    }//GEN-LAST:event_landingPageComboBoxActionPerformed

    private void showOnDesktopCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showOnDesktopCheckBoxActionPerformed
        showOnDesktopToo = showOnDesktopCheckBox.isSelected();
    }//GEN-LAST:event_showOnDesktopCheckBoxActionPerformed

    private void debugCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_debugCheckBoxActionPerformed
        debugMode = debugCheckBox.isSelected();
    }//GEN-LAST:event_debugCheckBoxActionPerformed

    private void calibrateButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_calibrateButtonActionPerformed
        updateText("Calibrating: keep the ArxArmoryxmit calibration strip showing in WoW.");
        // Stays disabled while the worker runs, so a second click cannot start a second
        // calibration thread.
        calibrateButton.setEnabled(false);
        // The flag is raised on the event thread before the worker starts, so other threads see
        // calibration mode as soon as the click is handled.
        inCalibrationMode = true;
        new Thread(() -> {
            boolean calibrated = theScanner.calibrateScreen();
            // Runs whether calibrateScreen succeeded or not; in the failure case the message below
            // says the fallback values apply.
            theScanner.fixPixelOffsets();
            inCalibrationMode = false;
            updateText(calibrated ? "Calibration succeeded." : "Calibration failed: the fallback values apply. Click Help for details.");
            // Swing components may only be changed on the event thread. The log line above was
            // queued first, so it appears before the button can be clicked again.
            java.awt.EventQueue.invokeLater(() -> calibrateButton.setEnabled(true));
        }).start();
    }//GEN-LAST:event_calibrateButtonActionPerformed

    private void helpButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_helpButtonActionPerformed
        updateText("\nHow to set up Arx Armory:\n"
                + "1. Copy the ArxArmoryxmit AddOn folder into your WoW Interface/AddOns folder and enable it in WoW.\n"
                + "2. Have the AddOn show its color calibration strip in the top-left corner of the screen.\n"
                + "3. Click Calibrate here and wait until this log says whether it worked; the values are kept for next time.\n"
                + "4. Target a character or NPC in WoW: its page shows in Arx Control on your phone.\n");
    }//GEN-LAST:event_helpButtonActionPerformed

    private void aboutButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aboutButtonActionPerformed
        new AboutBox(this, true).setVisible(true);
    }//GEN-LAST:event_aboutButtonActionPerformed

    /**
     * Callable from any thread: the append is queued on the Swing event thread, so lines from one
     * thread appear in the order they were sent. Moving the caret to the document's end makes the
     * scroll pane follow the newest line.
     */
    public void updateText(String text) {
        java.awt.EventQueue.invokeLater(() -> {
            logArea.append(text + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * debugMode is read at call time, so lines sent before the box is ticked are dropped, not held
     * back.
     */
    public void updateTextDB(String text) {
        if (debugMode) {
            updateText(text);
        }
    }

    /**
     * Reads a resource whole as UTF-8 text. A name with no leading slash resolves against this
     * class's package, so "update.html" is looked up as JD/ARX_Armory/update.html. A missing
     * resource becomes an IOException rather than a null stream, and the stream is closed on every
     * path.
     */
    public String stringFromJARFile(String name) throws IOException {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException(name + " is not in the jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Plays a WAV file from disk without waiting for it to end. clip.open reads the audio into the
     * clip, so the try can close the input stream while the clip keeps playing. Every failure here
     * is only logged, and only in debug mode; this includes the IllegalArgumentException from
     * getClip when no clip line is supported.
     */
    public void playSound(String wavFile) {
        try (AudioInputStream sound = AudioSystem.getAudioInputStream(new File(wavFile))) {
            Clip clip = AudioSystem.getClip();
            clip.open(sound);
            // The listener is added before start, so even a very short clip's STOP is seen, and
            // closing the clip frees its line.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.start();
        } catch (IOException | UnsupportedAudioFileException | LineUnavailableException | IllegalArgumentException ex) {
            updateTextDB("Unable to play " + wavFile + ": " + ex.getMessage());
        }
    }

    /**
     * Runs on the main thread: the window is built here but shown on the event thread. A failed
     * LogiArxInit is logged and startup goes on.
     */
    public static void main(String args[]) {
        ArmoryUI theUI = new ArmoryUI();
        theUI.theScanner = new ScreenScanner(theUI);
        java.awt.EventQueue.invokeLater(() -> theUI.setVisible(true));

        // connect to Arx Control and show the update page until the first target arrives
        if (!LogiArx.LogiArxInit("JD.ARX_Armory", "Arx Armory")) {
            theUI.updateText("Error! Unable to connect to Arx Control: " + LogiArx.LogiArxGetLastError());
        }
        try {
            // Short-circuits: SetIndex runs only when the add succeeded, and either failure logs
            // LogiArx's last error code.
            if (!LogiArx.LogiArxAddUTF8StringAs(theUI.stringFromJARFile("update.html"), "update.html", "")
                    || !LogiArx.LogiArxSetIndex("update.html")) {
                theUI.updateText("Arx error showing update.html: " + LogiArx.LogiArxGetLastError());
            }
        } catch (IOException ex) {
            theUI.updateText("Error! Unable to open the update template.");
        }

        // The workers start only after the update page has been pushed, so neither runs before it.
        new Thread(theUI.theScanner).start();
        new Thread(new QueueProcessor(theUI)).start();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton aboutButton;
    private javax.swing.JButton calibrateButton;
    private javax.swing.JCheckBox debugCheckBox;
    private javax.swing.JButton helpButton;
    private javax.swing.JComboBox<String> landingPageComboBox;
    private javax.swing.JLabel landingPageLabel;
    private javax.swing.JComboBox<String> languageComboBox;
    private javax.swing.JLabel languageLabel;
    private javax.swing.JTextArea logArea;
    private javax.swing.JScrollPane logScrollPane;
    private javax.swing.JCheckBox showOnDesktopCheckBox;
    // End of variables declaration//GEN-END:variables
}
