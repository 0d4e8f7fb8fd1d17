/*
 * Stand-in for ArxArmoryxmit, the World of Warcraft AddOn that paints the name of the player's target in the
 * screen's top-left corner for Arx Armory's ScreenScanner. WoW can't run here, so this small window paints the
 * same signal: a strip of 12 blocks over rows 0 to 7.
 *   calibrate        shows the calibration strip until the strip is clicked
 *   NAME [NAME ...]  sends each name ("Name-Realm" or "NPC" and a number), then quits
 */
package wow;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class ArxArmoryxmit extends JWindow {

    public static final int BLOCK_WIDTH = 10;
    private static final Color[] CALIBRATION_STRIP = {Color.MAGENTA, Color.BLACK, Color.YELLOW, Color.BLUE,
        Color.GREEN, Color.RED, Color.WHITE, Color.MAGENTA, Color.CYAN, Color.YELLOW, Color.CYAN, Color.BLACK};
    private static final Color[] BLANK = new Color[12];
    private static final int END_OF_NAME = 7;
    private static final long PHASE_MILLIS = 160;   // the scanner looks every 40 ms
    private static final long PAUSE_BEFORE_A_NAME = 2500;  // more than the 1.5 s that starts a new name

    private final JPanel[] blocks = new JPanel[12];

    static {
        Arrays.fill(BLANK, Color.BLACK);
    }

    public ArxArmoryxmit() {
        getContentPane().setLayout(new GridLayout(1, 12));
        for (int block = 0; block < 12; block++) {
            blocks[block] = new JPanel();
            getContentPane().add(blocks[block]);
        }
        show(BLANK);
        setAlwaysOnTop(true);
        setBounds(0, 0, 12 * BLOCK_WIDTH, 8);
        setVisible(true);
    }

    public void showCalibrationStrip() {
        show(CALIBRATION_STRIP);
    }

    /** After a pause, sends the name's UTF-8 bytes, then the end byte, each in phase 1 and then phase 2. */
    public void send(String name) throws InterruptedException {
        Thread.sleep(PAUSE_BEFORE_A_NAME);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i <= bytes.length; i++) {
            int value = i < bytes.length ? bytes[i] & 0xFF : END_OF_NAME;
            show(frame(value, false));
            Thread.sleep(PHASE_MILLIS);
            show(frame(value, true));
            Thread.sleep(PHASE_MILLIS);
        }
        show(BLANK);
    }

    // blocks 0 and 10 lit, blocks 1 and 11 lit only in phase 2, blocks 2 to 9 the bits, most significant first
    private static Color[] frame(int value, boolean phase2) {
        Color[] frame = new Color[12];
        for (int bit = 0; bit < 8; bit++) {
            frame[2 + bit] = (value >> (7 - bit) & 1) == 1 ? Color.WHITE : Color.BLACK;
        }
        frame[0] = frame[10] = Color.WHITE;
        frame[1] = frame[11] = phase2 ? Color.WHITE : Color.BLACK;
        return frame;
    }

    // paints the whole frame at once and flushes it to the screen
    private void show(Color[] colors) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                for (int block = 0; block < 12; block++) {
                    blocks[block].setBackground(colors[block]);
                }
                getRootPane().paintImmediately(getRootPane().getBounds());
                Toolkit.getDefaultToolkit().sync();
            });
        } catch (InterruptedException | InvocationTargetException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ArxArmoryxmit addOn = new ArxArmoryxmit();
        if (args.length == 1 && args[0].equals("calibrate")) {
            addOn.showCalibrationStrip();
            addOn.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    addOn.dispose();
                }
            });
            return;
        }
        for (String name : args) {
            addOn.send(name);
        }
        addOn.dispose();
    }
}
