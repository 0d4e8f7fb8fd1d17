/*
 * Starts the program afresh with Debug ticked, next to an ArxArmoryxmit window that paints the
 * 12-block strip in the screen's top-left corner, and checks what the scanner reads from it. Tests
 * run in name order, so calibration comes before any name is sent. The window is disposed after
 * the last test.
 */
package JD.ARX_Armory;

import static JD.ARX_Armory.ArmoryUITest.arxOutput;
import static JD.ARX_Armory.ArmoryUITest.choose;
import static JD.ARX_Armory.ArmoryUITest.log;
import static JD.ARX_Armory.ArmoryUITest.waitFor;
import static JD.ARX_Armory.ArmoryUITest.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import wow.ArxArmoryxmit;

/** The screen scanner reading what the AddOn stand-in paints: calibration first, then names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenSignalTest {

    private static ArxArmoryxmit addOn;

    @BeforeClass
    public static void startTheProgramAndTheAddOn() throws Exception {
        ArmoryUITest.ui = ArmoryUITest.start();
        // Debug is on so lines logged through updateTextDB reach the log that the tests search.
        choose("Debug");
        addOn = new ArxArmoryxmit();
    }

    @AfterClass
    public static void closeTheAddOn() {
        addOn.dispose();
    }

    @Test
    public void calibrateLinesTheScanUpWithTheStrip() throws Exception {
        addOn.showCalibrationStrip();
        choose("Calibrate");
        waitFor("calibration", () -> log().contains("Calibration succeeded."));
        Preferences saved = Preferences.userRoot().node(ScreenScanner.class.getName());
        float scanWidth = saved.getFloat("scanWidthKey", 0);
        int scanHorizOffset = saved.getInt("scanHorizOffsetKey", -1);
        int scanVertOffset = saved.getInt("scanVertOffsetKey", -1);
        // The strip is 8 rows tall, so the vertical offset must lie in 0 to 7; the default of -1
        // makes a missing key fail.
        assertTrue(scanVertOffset >= 0 && scanVertOffset < 8);
        for (int bin = 0; bin < 12; bin++) {
            // Each of 12 sample points must land in its own 10-pixel block. With offset 5 and
            // width 120, bin 3 samples 5 + 120 * 3 / 12 = 35, and 35 / 10 = 3.
            assertEquals("bin " + bin, bin, (scanHorizOffset + (int) scanWidth * bin / 12) / ArxArmoryxmit.BLOCK_WIDTH);
        }
    }

    @Test
    public void namesSentByTheAddOnEndAsPages() throws Exception {
        int shownBefore = arxOutput().length();
        addOn.send("Al");
        addOn.send("Thrall-Kel'Thuzad");
        waitFor("the name", () -> log().contains("scanner thread just created: Thrall-Kel'Thuzad"));
        // Each send pauses 2.5 s first, so "Al" and the next name arrive as separate names.
        assertFalse("a name of 2 bytes is dropped", log().contains("scanner thread just created: Al"));
        waitForPage("armory.html", "https://worldofwarcraft.com/en-us/character/kel-thuzad/Thrall\"");
        String shown = arxOutput().substring(shownBefore);
        int update = shown.indexOf("Arx shows update.html");
        // update.html must be set shown after this test began, and before armory.html.
        assertTrue("update.html while the name comes in", update >= 0 && update < shown.indexOf("Arx shows armory.html"));
        addOn.send("NPC1234");
        waitFor("the NPC", () -> log().contains("scanner thread just created: NPC1234"));
        waitForPage("wowhead.html", "http://www.wowhead.com/npc=1234\"");
    }
}
