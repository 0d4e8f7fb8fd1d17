/*
 * Polls a message field that the scanner thread fills on the shared UI object and turns each
 * message into a page shown on the Arx display. Every second, a non-empty message is evaluated and
 * then cleared. Messages starting with "NPC" fill the wowhead.html template with the NPC number
 * and a language-specific host. Any other message is read as "Name-Realm" and fills the
 * armory.html template. Either page is pushed to the Arx and made its index, optionally opened in
 * the desktop browser, and standingByForNewNameToStart is set back to true.
 */
package JD.ARX_Armory;

import com.logitech.gaming.LogiArx;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueProcessor implements Runnable {

    /**
     * Shared with the scanner thread: currentMessage is read and cleared here, and
     * standingByForNewNameToStart is set here and cleared by the scanner when a new name begins.
     */
    private ArmoryUI theUI;

    public QueueProcessor(ArmoryUI aUI) {
        theUI = aUI;
    }

    public void run() {
        while (true) {
            try {
                // Polling interval; an interrupt is only logged, and the loop keeps running.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(ScreenScanner.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The message is cleared only after evaluation finishes, so the same string is never
            // evaluated twice.
            if (!theUI.currentMessage.isEmpty()) {
                //evaluate it
                evaluateTheMsg(theUI.currentMessage);
                // clear it
                theUI.currentMessage = "";
            }
        }
    }

    /**
     * A template that fails to load leaves its string empty, so the empty checks below skip all
     * substitution, pushing and browsing for that message.
     */
    private void evaluateTheMsg(String theMsg) {
        theUI.updateTextDB("evaluating messsage " + theMsg);
        String wowheadfile = "";
        String armoryfile = "";

        // if it's an NPC number, load wowhead.com instead
        if (theMsg.startsWith("NPC")) {
            // Drops the three-letter prefix, e.g. "NPC12345" gives "12345".
            String npcNumber = theMsg.substring(3);
            theUI.updateTextDB("NPC #" + npcNumber);

            //load the wowhead.html template string from the jar
            try {
                wowheadfile = theUI.stringFromJARFile("wowhead.html");
            } catch (IOException ex) {
                theUI.updateText("Error! Unable to open the wowhead template.");
            }

            // create a new updated version of wowhead.html based on the NPC number and the locale
            if (!wowheadfile.isEmpty()) {
                // replaceAll takes a regular expression, so the placeholders must contain no regex
                // metacharacters to be matched literally.
                wowheadfile = wowheadfile.replaceAll("999999", npcNumber);
                wowheadfile = wowheadfile.replaceAll("/www.wow", localizedWowheadURLhead());

                //push the updated wowhead.html to the arx
                if (LogiArx.LogiArxAddUTF8StringAs(wowheadfile, "wowhead.html", "")) {
                    // The index is switched only after the new content was accepted, so the
                    // display never points at a page that failed to upload.
                    if (!LogiArx.LogiArxSetIndex("wowhead.html")) {
                        theUI.updateTextDB("ARX error setting NPC index file: " + LogiArx.LogiArxGetLastError());
                    }
                } else {
                    theUI.updateTextDB("Arx error pushing wowhead.html string: " + LogiArx.LogiArxGetLastError());
                }

                // go to the URL on desktop but only if desktop show flag
                if (theUI.showOnDesktopToo) {
                    String theBrowserURL = "http:/" + localizedWowheadURLhead() + "head.com/npc=" + npcNumber;
                    theUI.updateTextDB("opening URL " + theBrowserURL);
                    URI theURI;
                    try {
                        theURI = new URI(theBrowserURL);
                        try {
                            Desktop.getDesktop().browse(theURI);
                        } catch (IOException ex) {
                            theUI.updateTextDB("Error: Unable to tell Windows to open " + theURI);
                        }
                    } catch (URISyntaxException ex) {
                        theUI.updateTextDB("Error: Unable to create URI from " + theBrowserURL);
                    }
                }
            }
            // done with NPC number on wowhead
            theUI.standingByForNewNameToStart = true;

        } else {
            // else it's a character name from the armory. Process it for armory URL

            // parse the character name and realm
            int dashLocation = theMsg.indexOf("-");
            // Rejects a message with no dash or with nothing after the dash; the standing-by flag
            // stays unchanged in this case.
            if (dashLocation == -1 || dashLocation == theMsg.length() - 1) {
                theUI.updateText("Error: Cannot parse realm name from chacter name in " + theMsg);
            } else {
                String characterName = theMsg.substring(0, dashLocation);
                String realmName = theMsg.substring(dashLocation + 1);
                // The first realm character is always copied as is, and the loop starts at index
                // 1.
                String webRealmName = realmName.substring(0, 1);
                // Inserts a dash before each later capital and drops apostrophes, e.g.
                // "ArgentDawn" becomes "Argent-Dawn" and "Kael'thas" becomes "Kaelthas"; the
                // result is lowercased where it is used.
                for (int i = 1; i < realmName.length(); i++) {
                    if (realmName.charAt(i) >= 'A' && realmName.charAt(i) <= 'Z') {
                        webRealmName = webRealmName + "-";
                    }
                    if (realmName.charAt(i) != '\'') {
                        webRealmName = webRealmName + realmName.substring(i, i + 1);
                    }
                }
                theUI.updateTextDB("Character:" + characterName + "; realm:" + realmName + "; web realm:" + webRealmName);

                //load the entire armory.html template from the jar
                try {
                    armoryfile = theUI.stringFromJARFile("armory.html");
                } catch (IOException ex) {
                    theUI.updateText("Error! Unable to open the armory template.");
                }

                // create a new updated version of armory.html based on the realm, character name, and the locale
                if (!armoryfile.isEmpty()) {

                    // Realm placeholder in the template, filled with the lowercased web realm.
                    armoryfile = armoryfile.replaceAll("draka", webRealmName.toLowerCase());

                    // this Chinese thing breaks all the rules
                    if (theUI.userLanguage == 14) {
                        armoryfile = armoryfile.replaceAll("worldofwarcraft.com", "www.wowchina.com");
                    }

                    armoryfile = armoryfile.replaceAll("/en-us/", localizedURLmiddle());

                    // adjust the browser landing page based on the interface choice of preference
                    if (theUI.landingPageInt == 1) {
                        // The suffix is added to the name itself, so both the Arx page and the
                        // browser URL land on the same subpage.
                        characterName = characterName + "/pve";
                    } else if (theUI.landingPageInt == 2) {
                        characterName = characterName + "/pvp";
                    } // else is home page and there is no adjustment needed

                    // Character placeholder; the name keeps its original case.
                    armoryfile = armoryfile.replaceAll("waldokind", characterName);

                    //push the updated armory.html to the arx
                    if (LogiArx.LogiArxAddUTF8StringAs(armoryfile, "armory.html", "")) {
                        if (!LogiArx.LogiArxSetIndex("armory.html")) {
                            theUI.updateText("Arx error setting armory index file: " + LogiArx.LogiArxGetLastError());
                        }

                    } else {
                        theUI.updateText("Arx error pushing armory.html string: " + LogiArx.LogiArxGetLastError());
                    }

                    // go to the URL on desktop but only if desktop show flag
                    if (theUI.showOnDesktopToo) {
                        String theBrowserURL = "https://worldofwarcraft.com" + localizedURLmiddle() + "character/" + webRealmName.toLowerCase() + "/" + characterName;

                        // this Chinese thing breaks all the rules
                        if (theUI.userLanguage == 14) {
                            theBrowserURL = theBrowserURL.replaceAll("worldofwarcraft.com", "www.wowchina.com");
                        }
                        theUI.updateTextDB("opening URL " + theBrowserURL);
                        URI theURI;
                        try {
                            theURI = new URI(theBrowserURL);
                            try {
                                Desktop.getDesktop().browse(theURI);
                            } catch (IOException ex) {
                                theUI.updateTextDB("Error: Unable to tell Windows to open " + theURI);
                            }
                        } catch (URISyntaxException ex) {
                            theUI.updateTextDB("Error: Unable to create URI from " + theBrowserURL);
                        }
                    }
                    // done with all the stuff in here
                    theUI.standingByForNewNameToStart = true;
                }
            }
        }
    }

    /**
     * Maps the language code to a path segment. Unlisted codes, including 0, 1 and 4, fall back to
     * "/en-us/".
     */
    private String localizedURLmiddle() {
        switch (theUI.userLanguage) {
            case 2:
                return "/es-mx/";
            case 3:
                return "/pt-br/";
            case 5:
                return "/de-de/";
            case 6:
                return "/en-gb/";
            case 7:
                return "/es-es/";
            case 8:
                return "/fr-fr/";
            case 9:
                return "/it-it/";
            case 10:
                return "/pt-pt/";
            case 11:
                return "/ru-ru/";
            case 12:
                return "/ko-kr/";
            case 13:
                return "/zh-tw/";
            case 14:
                return "/zh-cn/";
            default:
                return "/en-us/";
        }
    }

    /**
     * Maps the language code to a wowhead host prefix. Codes 1 and 6 keep the template's own
     * value, so the substitution leaves the page unchanged. Unlisted codes, including 0, 4, 13 and
     * 14, get "/cn.wow".
     */
    private String localizedWowheadURLhead() {
        switch (theUI.userLanguage) {
            case 1:
            case 6:
                return "/www.wow";
            case 2:
            case 7:
                return "/es.wow";
            case 3:
            case 10:
                return "/pt.wow";
            case 5:
                return "/de.wow";
            case 8:
                return "/fr.wow";
            case 9:
                return "/it.wow";
            case 11:
                return "/ru.wow";
            case 12:
                return "/ko.wow";
            default:
                return "/cn.wow";
        }
    }
}
