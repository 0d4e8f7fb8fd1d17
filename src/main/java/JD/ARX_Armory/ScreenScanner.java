package JD.ARX_Armory;

import com.logitech.gaming.LogiArx;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Reads a 12-bin coded strip from the screen, accepts one byte per validated pair of frames,
 * collects bytes until end code 7 and publishes them as theUI.currentMessage. calibrateScreen
 * finds the strip's row, offset and width.
 */
public class ScreenScanner implements Runnable {

    public float scanWidth;
    public int scanHorizOffset;
    public int scanVertOffset;
    public Rectangle myScanRect;
    private int[] pixelOffsets = new int[12];
    private int[] scanData = new int[12];
    /**
     * Bins 2 to 9 carry one data bit each, most significant first; bins 0, 1, 10 and 11 are
     * framing and add nothing. The compound += narrows to byte, so a code of 128 or more is stored
     * negative, e.g. 200 as -56, which is the raw byte UTF-8 decoding expects.
     */
    private int[] scanDataFactor = {0, 0, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0};
    /**
     * Phase 1 holds the code seen in a frame with bins 1 and 11 dark. Phase 2 is set only when a
     * frame with bins 1 and 11 lit shows that same code.
     */
    private byte charSuspectedPhase1 = 0;
    private byte charSuspectedPhase2 = 0;
    private byte[] nameInProgress = new byte[255];
    private int nameInProgressLength = 0;
    private ArmoryUI theUI;
    private Robot scanRobot;
    private Preferences appPrefs;
    /**
     * Time of the last accepted byte, used to discard a half-received name after 1.5 s without
     * bytes.
     */
    private long characterStaleTime;
    private int lastScan;

    public ScreenScanner(ArmoryUI aUI) {
        theUI = aUI;

        appPrefs = Preferences.userRoot().node(this.getClass().getName());
        // True means no width was stored; the scanner then runs on width 150 and offsets of 3
        // until calibrated.
        if (getScreenScanParams()) {
            theUI.updateText("\nCalibration settings not found!\n"
                    + "Please install the ArxArmoryxmit AddOn into your WoW Interface/AddOns folder and then calibrate Arx Armory to your screen. Click Help for details.\n\n");
        }
        // Only the first row of this two-row capture is read, since every pixel offset is below
        // the width.
        myScanRect = new Rectangle(scanHorizOffset, scanVertOffset, (int) scanWidth, 2);
        characterStaleTime = System.currentTimeMillis();

        // Must follow getScreenScanParams, because the offsets depend on scanWidth.
        fixPixelOffsets();
        GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

        try {
            scanRobot = new Robot(screen);
        } catch (AWTException ex) {
            theUI.updateText("Error! Could not initialize scanning tool. AWT:" + ex.getMessage());
            scanRobot = null;
        } catch (SecurityException ex) {
            theUI.updateText("Error! Could not initialize scanning tool. Security:" + ex.getMessage());
            scanRobot = null;
        }
    }

    /**
     * Leaves the loop only when no Robot could be created. In calibration mode nothing is scanned
     * and a ding sounds every 2 s. Otherwise a frame is captured about every 40 ms plus capture
     * time.
     */
    public void run() {
        while (true) {
            if (scanRobot == null) {
                theUI.updateText("Error! The Robot is dead.");
                break;
            } else if (theUI.inCalibrationMode) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ScreenScanner.class.getName()).log(Level.SEVERE, null, ex);
                }
                theUI.playSound("C:\\WINDOWS\\Media\\ding.wav");
                continue;

            } else {// We have a scan robot and we're not in calibration
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ScreenScanner.class.getName()).log(Level.SEVERE, null, ex);
                }
                scanTheScreen();
            }
        }
    }

    private void scanTheScreen() {

        byte charOnPixelsCode = 0;

        // get the pixel array - each 32 bit int holds R8G8B8 in its three least significant bytes
        BufferedImage myCapturedImage = scanRobot.createScreenCapture(myScanRect);
        int[] pixels = ((DataBufferInt) myCapturedImage.getRaster().getDataBuffer()).getData();

        // turn to bits, and determine if we have a character scanned in

        // examine 12 bins of the pixel array, one for each bit
        for (int bin = 0; bin < 12; bin++) {
            int aPixel = pixels[pixelOffsets[bin]];
            scanData[bin] = 0;

            // set the bit if any color channel is lit
            if (((aPixel >> 16) & 0xFF) > 14 || ((aPixel >> 8) & 0xFF) > 14 || (aPixel & 0xFF) > 14) {
                scanData[bin] = 1;
                charOnPixelsCode += scanDataFactor[bin];
            }

        }

        // have the character code, now do tests
        if (scanData[0] == 1 && scanData[10] == 1) {
            // Bins 0 and 10 must both be lit for a frame to count at all.
            if (scanData[1] == 0 && scanData[11] == 0) {
                charSuspectedPhase1 = charOnPixelsCode;
            } else if (scanData[1] == 1 && scanData[11] == 1) {
                // A lit-phase frame whose code differs from phase 1 is ignored, so a byte is
                // accepted only after it is seen in both frame types.
                if (charSuspectedPhase1 == charOnPixelsCode) {
                    charSuspectedPhase2 = charOnPixelsCode;
                }
            }
        }

        // is it fully validated through both phases
        if (charSuspectedPhase1 == charSuspectedPhase2) {

            // only act on a nonzero validated character
            if (charSuspectedPhase1 != 0) {

                // end marker: publish the collected name
                if (charOnPixelsCode == 7) {

                    // Code 7 ends a name. Names of two bytes or fewer are dropped, and the buffer
                    // restarts either way.
                    if (nameInProgressLength > 2) {

                        // decode as UTF-8
                        theUI.currentMessage = new String(nameInProgress, 0, nameInProgressLength, StandardCharsets.UTF_8);
                        theUI.updateTextDB("scanner thread just created: " + theUI.currentMessage);
                    }

                    //reset
                    nameInProgressLength = 0;
                } else {
                    // make sure I don't have something stale, or a full buffer without an end marker
                    if (System.currentTimeMillis() > characterStaleTime + 1500 || nameInProgressLength == nameInProgress.length) {
                        // Restarts the name when more than 1500 ms passed since the previous byte,
                        // or when all 255 slots are used, so the write below stays in bounds.
                        nameInProgressLength = 0;
                    }

                    nameInProgress[nameInProgressLength++] = charOnPixelsCode;

                    // when a new name starts, show the update page
                    if (theUI.standingByForNewNameToStart) {
                        // The first byte of a new name switches the Arx to update.html;
                        // QueueProcessor sets the flag again after handling the message.
                        LogiArx.LogiArxSetIndex("update.html");
                        theUI.standingByForNewNameToStart = false;
                    }
                    characterStaleTime = System.currentTimeMillis();
                }
            }
            // Reset after every acceptance, including a zero code, so a lit-phase frame held over
            // several scans yields one byte. Repeating a byte needs a new dark-phase frame.
            charSuspectedPhase1 = 0;
            charSuspectedPhase2 = 0;

        }
    }

    /**
     * e.g. width 150 puts bin 5 at 62 and bin 11 at 137.
     */
    void fixPixelOffsets() {
        // for efficiency, run once and store
        for (int bin = 0; bin < 12; bin++) {
            pixelOffsets[bin] = computePixelOffset(bin, scanWidth, 12);
        }
    }
    //calibrate and indicate results by sound

    public boolean calibrateScreen() {

        // All steps share one 90 s deadline: find the row whose pixel at x 1 is color 6, find the
        // left bar's right edge on that row, then find the range of widths over which all 12 bins
        // match. Values are stored and true returned only if the deadline was not passed.
        boolean returnVal;
        int leftBarLeftEdge;
        int leftBarRightEdge;
        int testingScanLine;
        int testingRightEdge;
        float testingRightEdge2;
        int testingEdge;
        float trialWidth;
        long timeToGiveUp;

        //out of time?
        timeToGiveUp = System.currentTimeMillis() + 90000;
        theUI.updateTextDB("CAL: timeout established at " + new Date(timeToGiveUp));
        //first find the scanline where the calibration start color appears
        Rectangle myTestRect = new Rectangle(0, 0, 25, 1);
        testingEdge = 1;
        testingScanLine = 0;
        do {
            // Rows are tried 1 to 7, then 0, repeating; the loop ends only on color 6 or the
            // deadline.
            testingScanLine = (testingScanLine + 1) % 8;
            myTestRect.y = testingScanLine;
        } while (detectedPixelColor(testingEdge, myTestRect) != 6 && System.currentTimeMillis() < timeToGiveUp);
        theUI.updateTextDB("CAL: found correct calibration start color at scanline " + testingScanLine);

        //out of time?
        if (System.currentTimeMillis() > timeToGiveUp) {
            theUI.updateTextDB("CAL: TIMED OUT!");
        }
        // debug dump of the colors seen on lines 0-8
        theUI.updateTextDB("---at line 0, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 0, 25, 1)));
        theUI.updateTextDB("---at line 1, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 1, 25, 1)));
        theUI.updateTextDB("---at line 2, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 2, 25, 1)));
        theUI.updateTextDB("---at line 3, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 3, 25, 1)));
        theUI.updateTextDB("---at line 4, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 4, 25, 1)));
        theUI.updateTextDB("---at line 5, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 5, 25, 1)));
        theUI.updateTextDB("---at line 6, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 6, 25, 1)));
        theUI.updateTextDB("---at line 7, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 7, 25, 1)));
        theUI.updateTextDB("---at line 8, see color " + detectedPixelColor(testingEdge, new Rectangle(0, 8, 25, 1)));

        //second time around
        testingScanLine = 0;
        // Repeats the row search from row 1, logging each row; every pass captures the screen
        // twice.
        do {
            testingScanLine = (testingScanLine + 1) % 8;
            myTestRect.y = testingScanLine;
            theUI.updateTextDB("--at line " + testingScanLine + " see color " + detectedPixelColor(testingEdge, myTestRect));
        } while (detectedPixelColor(testingEdge, myTestRect) != 6 && System.currentTimeMillis() < timeToGiveUp);

        // progress message
        theUI.updateTextDB("CAL: found correct calibration color first scanline to be " + testingScanLine);

        // too late?
        if (System.currentTimeMillis() > timeToGiveUp) {
            theUI.updateTextDB("CAL: TIMED OUT!");
        }

        scanVertOffset = testingScanLine;
        theUI.updateTextDB("CAL: scanVertOffset is now: " + scanVertOffset);
        myTestRect.y = scanVertOffset;

        // find first black pixel to the right of the left bar
        leftBarLeftEdge = 1;
        testingRightEdge = 15;
        testingEdge = 0;
        do {
            // Moves right from x 1 until a black pixel, wrapping after 14 to 0.
            testingEdge = (testingEdge + 1) % testingRightEdge;
        } while (detectedPixelColor(testingEdge, myTestRect) != 0 && System.currentTimeMillis() < timeToGiveUp);

        // too late?
        if (System.currentTimeMillis() > timeToGiveUp) {
            theUI.updateTextDB("CAL: TIMED OUT!");
        }

        // now that we have the edges of the left bar we can scan the color line locator
        theUI.updateTextDB("CAL: dropped out of second loop with right edge equal to " + testingEdge);

        // The bar is taken as x 1 to the pixel before the first black one. For example, black at x
        // 9 gives an edge of 8 and an offset of (1 + 8) / 2 = 4. Black at x 1, or at 0 after
        // wrapping, gives an offset of 0, which is raised to 1 below.
        leftBarRightEdge = testingEdge - 1;

        // choose pixel center for scan starting point
        scanHorizOffset = (leftBarLeftEdge + leftBarRightEdge) / 2;
        theUI.updateTextDB("CAL: scanHorizOffset is now: " + scanHorizOffset);

        // keep the offset at least 1
        if (scanHorizOffset < 1) {
            scanHorizOffset = 1;
            theUI.updateTextDB("CAL: **scanOffset adjusted to 1");
        }
        myTestRect.x = scanHorizOffset;

        // find two values of scan width that line up the colors (minimum and maximum acceptable)
        trialWidth = scanHorizOffset * 12; //starting assumption
        testingRightEdge2 = 20 * 12; //max wrap around side of screen

        theUI.updateTextDB("CAL: scanning over range " + trialWidth + " to " + testingRightEdge2);
        long myElapsed = System.currentTimeMillis();
        do {
            // Width is raised before each test; after 239 the search restarts at 12.
            trialWidth++;
            if (trialWidth >= testingRightEdge2) {
                trialWidth = 12;
                theUI.updateTextDB("CAL: restarted scan search over range " + trialWidth + " and " + testingRightEdge2);
            }

            myTestRect.width = (int) trialWidth;

            theUI.updateTextDB("CAL loop: looking over " + myTestRect);
            for (int i = 0; i < 12; i++) {
                theUI.updateTextDB("CAL loop: test width " + trialWidth + ": detectedPixelColor at " + i + " was " + detectedPixelColor(computePixelOffset(i, trialWidth, 12), myTestRect));
            }
            if (theUI.debugMode) {
                theUI.updateText("The scan took " + (System.currentTimeMillis() - myElapsed) / 1000.0);
                myElapsed = System.currentTimeMillis();
            }
        } while (!pixelsLinedUp(trialWidth, myTestRect) && System.currentTimeMillis() < timeToGiveUp);

        float minimumScanWidth = trialWidth;
        // too late?
        if (System.currentTimeMillis() > timeToGiveUp) {
            theUI.updateTextDB("CAL: TIMED OUT!");
        }

        theUI.updateTextDB("CAL: dropped out of third loop with min scan width equal to " + minimumScanWidth);

        // we have a minimum/base scan width and now we need a maximum
        do {
            // Continues upward while the pattern still matches, so the first failing width less
            // one is the maximum. If every width up to 239 matches, it wraps to the minimum and
            // runs until the deadline.
            trialWidth++;
            if (trialWidth >= testingRightEdge2) {
                trialWidth = minimumScanWidth;
            }
            myTestRect.width = (int) trialWidth;
        } while (pixelsLinedUp(trialWidth, myTestRect) && System.currentTimeMillis() < timeToGiveUp); // get past the intial good value and all value until the end

        float maximumScanWidth = trialWidth - 1;

        // too late?
        if (System.currentTimeMillis() > timeToGiveUp) {
            theUI.updateTextDB("CAL: TIMED OUT!");
        }

        theUI.updateTextDB("CAL: dropped out of forth loop with max scan width equal to " + maximumScanWidth);

        // well we made it, now compute the right choice for width
        // favor center of good range
        scanWidth = (minimumScanWidth + maximumScanWidth) / 2;

        // detect whether or not success and save the data
        if (System.currentTimeMillis() < timeToGiveUp) {
            saveScreenScanParams(scanWidth, scanHorizOffset, scanVertOffset);
            returnVal = true;
            theUI.playSound("C:\\WINDOWS\\Media\\tada.wav");
        } else {
            // A failed run stores width 0, so the next start treats the screen as uncalibrated.
            // The fallback values below keep this session's scan rectangle non-empty.
            saveScreenScanParams(0, 0, 0);
            scanHorizOffset = 2;
            scanVertOffset = 3;
            scanWidth = 85; // needed if starting without settings and failing.
            returnVal = false;
            theUI.playSound("C:\\WINDOWS\\Media\\Windows Critical Stop.wav");
        }

        // remake the scan rectangle from the calibrated (or fallback) values
        myScanRect = new Rectangle(scanHorizOffset, scanVertOffset, (int) scanWidth, 2);

        return returnVal;
    }

    /**
     * The cast binds before the multiply, so the width is truncated first, then integer division
     * follows: width 150.7 and bin 5 give 150 * 5 / 12 = 62.
     */
    private int computePixelOffset(int bin, float width, int totalBins) {
        return (int) width * bin / totalBins;
    }

    private boolean pixelsLinedUp(float scanWidth, Rectangle testRect) {

        BufferedImage myCapturedImage = scanRobot.createScreenCapture(testRect);
        int[] pixels = ((DataBufferInt) myCapturedImage.getRaster().getDataBuffer()).getData();

        // Float steps here, e.g. width 145 puts bin 5 at (int)(5 * 12.083) = 60. The results
        // overwrite the same pixelOffsets field scanTheScreen reads.
        float increment = scanWidth / 12;
        for (int bin = 0; bin < 12; bin++) {
            pixelOffsets[bin] = (int) (bin * increment);
        }
        boolean good = true;

        // Expected color codes by bin are 6, 0, 4, 3, 2, 1, 7, 6, 5, 4, 5, 0; after the first
        // mismatch, && skips the remaining pixel checks.
        good = good && colorCodeFromPixel(pixels[pixelOffsets[0]]) == 6;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[1]]) == 0;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[2]]) == 4;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[3]]) == 3;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[4]]) == 2;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[5]]) == 1;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[6]]) == 7;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[7]]) == 6;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[8]]) == 5;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[9]]) == 4;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[10]]) == 5;
        good = good && colorCodeFromPixel(pixels[pixelOffsets[11]]) == 0;
        return good;
    }

    private int detectedPixelColor(int testPixel, Rectangle captureRect) {
        //protect bounds - if the scan is too long the array bounds will be exceeded 
        if (testPixel > captureRect.width) {
            testPixel = captureRect.width;
            theUI.updateTextDB("Bounds error on test pixel in detectedPixelColor");
        }

        // Each call takes a fresh screen capture, so the loops that call this read the live
        // screen.
        BufferedImage myCapturedImage = scanRobot.createScreenCapture(captureRect);
        int[] pixels = ((DataBufferInt) myCapturedImage.getRaster().getDataBuffer()).getData();
        return colorCodeFromPixel(pixels[testPixel]);
    }

    /**
     * A channel counts as on at 14 or above. The result is not a bit mask: red 1, green 2, blue 3,
     * red+green 4, green+blue 5, red+blue 6, all three 7, none 0.
     */
    private int colorCodeFromPixel(int thePixel) {
        int colorOut = 0;
        int red, green, blue;
        // determine what color we are looking at
        red = ((thePixel >> 16) & 0xFF);
        green = ((thePixel >> 8) & 0xFF);
        blue = (thePixel & 0xFF);
        if (red >= 14) {
            if (green >= 14) {
                if (blue >= 14) {
                    colorOut = 7;
                } else {
                    colorOut = 4;
                }
            } else {
                if (blue >= 14) {
                    colorOut = 6;
                } else {
                    colorOut = 1;
                }
            }
        } else {
            if (green >= 14) {
                if (blue >= 14) {
                    colorOut = 5;
                } else {
                    colorOut = 2;
                }
            } else {
                if (blue >= 14) {
                    colorOut = 3;
                }
            }
        }
        return colorOut;
    }

    /**
     * Width 0, whether absent or stored by a failed calibration, marks the run as uncalibrated. It
     * is replaced with 150 so the scan rectangle has width.
     */
    private boolean getScreenScanParams() {
        // returns true if this was a default run (no values found)
        // persistance from the prefs API

        // get the values, and supply defaults, that will certainly fail 
        scanWidth = appPrefs.getFloat("scanWidthKey", 0);
        scanHorizOffset = appPrefs.getInt("scanHorizOffsetKey", 3);
        scanVertOffset = appPrefs.getInt("scanVertOffsetKey", 3);

        boolean returnVal = false;

        // detect default run by scanwidth
        if (scanWidth == 0) {
            scanWidth = 150;
            returnVal = true;
        }
        return returnVal;
    }

    /**
     * The parameters shadow the fields; only the arguments are stored, not the current field
     * values.
     */
    private void saveScreenScanParams(float scanWidth, int scanHorizOffset, int scanVertOffset) {
        // persistance from the prefs API
        appPrefs.putFloat("scanWidthKey", scanWidth);
        appPrefs.putInt("scanHorizOffsetKey", scanHorizOffset);
        appPrefs.putInt("scanVertOffsetKey", scanVertOffset);
    }

}
