/*
 * Runs the whole program in the test's JVM through ArmoryUI.main and checks it from outside. A
 * test writes a name into ui.currentMessage where the scanner would, then polls the page files in
 * arx.folder, the lines LogiArx prints on standard output, the log area and the file of opened
 * URLs. start first clears the kept ScreenScanner preferences, the page folder and that URL file.
 * It also sends System.out into a buffer before main runs, so every LogiArx line is caught. All
 * tests share the one window from @BeforeClass and run in no fixed order, so each test sets the
 * language and landing page it needs itself.
 */
package JD.ARX_Armory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program as its main starts it, on the Arx stand-in (pages in arx.folder, what it shows on standard output). */
public class ArmoryUITest {

    /**
     * The arx.folder property must be set: without it the value is null and Paths.get throws while
     * the class loads.
     */
    static final Path ARX_FOLDER = Paths.get(System.getProperty("arx.folder"));
    static final Path OPENED_URLS = Paths.get("target", "opened-urls.txt");
    /**
     * Holds all output since the first start and is never reset, so tests compare against a length
     * taken earlier, not against its whole text.
     */
    static final ByteArrayOutputStream standardOutput = new ByteArrayOutputStream();
    static ArmoryUI ui;

    @BeforeClass
    public static void startTheProgram() throws Exception {
        ui = start();
    }

    /** Starts the program as a first run: no calibration kept, no pages on the Arx, no URL opened. */
    static ArmoryUI start() throws Exception {
        // Removes the calibration the scanner keeps, so startup takes the path that logs that no
        // calibration settings were found.
        Preferences.userRoot().node(ScreenScanner.class.getName()).clear();
        if (Files.isDirectory(ARX_FOLDER)) {
            try (java.nio.file.DirectoryStream<Path> pages = Files.newDirectoryStream(ARX_FOLDER)) {
                for (Path page : pages) {
                    Files.delete(page);
                }
            }
        }
        Files.deleteIfExists(OPENED_URLS);
        // Autoflush is on so each println reaches the buffer at once; the redirect must come
        // before main, because main's first LogiArx call prints.
        System.setOut(new PrintStream(standardOutput, true, StandardCharsets.UTF_8));
        ArmoryUI.main(new String[0]);
        // ui is still unset while this waits, which waitFor allows for.
        waitFor("the main window", () -> theWindow() != null && theWindow().isShowing());
        return theWindow();
    }

    /**
     * Searches every frame created in this JVM and returns the first ArmoryUI found.
     */
    private static ArmoryUI theWindow() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof ArmoryUI) {
                return (ArmoryUI) frame;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheUpdatePageAndAsksForCalibration() throws IOException {
        assertTrue(arxOutput().contains("Arx shows update.html"));
        assertTrue(page("update.html").contains("Looking up your target"));
        assertTrue(log().contains("Calibration settings not found!"));
    }

    @Test
    public void characterPageFollowsRealmLanguageAndLandingPage() throws Exception {
        choose("German");
        choose("PvP");
        // The URL is matched up to its closing quote, so a page ending at .../Thrall would not
        // pass for .../Thrall/pvp. ArgentDawn must come out as argent-dawn and Kel'Thuzad as
        // kel-thuzad.
        lookUp("Thrall-ArgentDawn", "armory.html", "https://worldofwarcraft.com/de-de/character/argent-dawn/Thrall/pvp\"");
        choose("English (US)");
        choose("Summary");
        lookUp("Thrall-Kel'Thuzad", "armory.html", "https://worldofwarcraft.com/en-us/character/kel-thuzad/Thrall\"");
        // the China rule: another host as well as another locale
        choose("Chinese (China)");
        choose("PvE");
        lookUp("Thrall-Kel'Thuzad", "armory.html", "https://www.wowchina.com/zh-cn/character/kel-thuzad/Thrall/pve\"");
    }

    @Test
    public void npcPageOnWowhead() throws Exception {
        choose("French");
        lookUp("NPC1234", "wowhead.html", "http://fr.wowhead.com/npc=1234\"");
    }

    @Test
    public void nameWithoutRealmGivesAnErrorAndPushesNothing() throws Exception {
        int shownBefore = arxOutput().length();
        String armoryBefore = page("armory.html");
        // The error line must match exactly, newline included, for each name in turn.
        for (String name : new String[] {"Thrall", "Thrall-"}) {   // no dash, or nothing after it
            ui.currentMessage = name;
            waitFor("the error line", () -> log().contains("Error: Cannot parse realm name from chacter name in " + name + "\n"));
        }
        // No new standard output means no page was set shown, and an unchanged armory.html means
        // none was written.
        assertEquals("", arxOutput().substring(shownBefore));
        assertEquals(armoryBefore, page("armory.html"));
    }

    @Test
    public void showOnDesktopTooOpensThePageInTheBrowser() throws Exception {
        choose("Show on desktop too");
        choose("English (Europe)");
        choose("Summary");
        ui.currentMessage = "Jaina-ArgentDawn";
        waitFor("the character's URL in the browser", () -> openedUrls().contains("https://worldofwarcraft.com/en-gb/character/argent-dawn/Jaina\n"));
        ui.currentMessage = "NPC4321";
        waitFor("the NPC's URL in the browser", () -> openedUrls().contains("http://www.wowhead.com/npc=4321\n"));
        // A second click unticks the box, so later tests open no URLs.
        choose("Show on desktop too");
    }

    @Test
    public void helpTellsHowToInstallTheAddOnAndCalibrate() throws Exception {
        choose("Help");
        waitFor("the help text", () -> log().contains("Copy the ArxArmoryxmit AddOn folder into your WoW Interface/AddOns folder"));
        assertTrue(log().contains("Click Calibrate"));
    }

    @Test
    public void aboutBoxOpensAndItsLinksRunWindowsStart() throws Exception {
        // The About box is modal, so doClick returns only when it closes; invokeAndWait here would
        // block the test thread.
        SwingUtilities.invokeLater(() -> find(ui, AbstractButton.class, "About").doClick());   // modal: returns on close
        waitFor("the About box", () -> aboutBox() != null);
        JLabel link = find(aboutBox(), JLabel.class, "www.vendor.example");
        // A single synthetic click, dispatched directly to the label on the event thread.
        SwingUtilities.invokeAndWait(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        // Passes only when running that command fails and the error line naming it reaches
        // standard output.
        assertTrue(arxOutput().contains("Error: Unable to open cmd /c start http://vendor.example/arx-home.html because"));
        SwingUtilities.invokeAndWait(() -> aboutBox().dispose());
    }

    private static Window aboutBox() {
        for (Window window : Window.getWindows()) {
            if (window instanceof AboutBox && window.isShowing()) {
                return window;
            }
        }
        return null;
    }

    /** Puts a name where the screen scanner puts it and waits for the page it makes on the Arx. */
    static void lookUp(String name, String page, String url) throws Exception {
        ui.currentMessage = name;
        waitForPage(page, url);
    }

    static void waitForPage(String page, String url) throws Exception {
        waitFor(url + " in " + page, () -> page(page).contains(url));
        // endsWith ensures this page is the last one set shown, not one shown earlier in the run.
        waitFor(page + " shown", () -> arxOutput().endsWith("Arx shows " + page + ": " + ARX_FOLDER.resolve(page) + "\n"));
    }

    /** Clicks a button or check box, or picks a combo box item, by its text. */
    static void choose(String text) throws Exception {
        // invokeAndWait runs this on the event thread and waits, and listeners fire inside it, so
        // ui's field is updated before choose returns. Combo box items are searched before
        // buttons, so a text found in both picks the item.
        SwingUtilities.invokeAndWait(() -> {
            for (JComboBox<?> comboBox : all(ui, JComboBox.class)) {
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    if (comboBox.getItemAt(i).equals(text)) {
                        comboBox.setSelectedIndex(i);
                        return;
                    }
                }
            }
            // A check box is an AbstractButton, so doClick toggles it, and choosing the same box
            // twice restores it.
            find(ui, AbstractButton.class, text).doClick();
        });
    }

    static String log() {
        // A null text matches the first JTextArea, which is the log.
        return find(ui, JTextArea.class, null).getText();
    }

    static String arxOutput() {
        return standardOutput.toString(StandardCharsets.UTF_8);
    }

    static String page(String name) {
        return read(ARX_FOLDER.resolve(name));
    }

    private static String openedUrls() {
        return read(OPENED_URLS);
    }

    private static String read(Path file) {
        try {
            // A file not written yet reads as empty, so waitFor keeps polling instead of failing.
            return Files.readString(file);
        } catch (IOException ex) {
            return "";
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 60 s; on timeout the failure message carries the whole log.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " after 60 s; the log says:\n" + (ui == null ? "" : log()));
            }
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (T component : all(container, type)) {
            // A null text matches any component of the type; otherwise a JLabel is compared by its
            // label text and anything else is read as a button.
            if (text == null || text.equals(component instanceof JLabel ? ((JLabel) component).getText() : ((AbstractButton) component).getText())) {
                return component;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /**
     * Walks depth first, adding each component before its children, so matches come in that order.
     */
    private static <T extends Component> java.util.List<T> all(Container container, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }
}
