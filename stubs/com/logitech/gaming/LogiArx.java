/*
 * Stand-in for Logitech's Arx Control SDK, which no package registry serves. The real one hands the pages to
 * the Arx Control app, which shows them on a phone. This one writes each added page as a file into a folder
 * (system property "arx.folder", default "arx" under the working directory) and prints on standard output
 * the page that the phone would show. Only the members that Arx Armory calls are here.
 */
package com.logitech.gaming;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class LogiArx {

    private static final int ERROR_NONE = 0;
    private static final int ERROR_NOT_CONNECTED = 1;
    private static final int ERROR_FILE_NOT_ADDED = 2;
    private static final int ERROR_WRITE_FAILED = 3;

    private static final Set<String> added = new HashSet<>();
    private static Path folder;
    private static int lastError = ERROR_NONE;

    public static synchronized boolean LogiArxInit(String identifier, String friendlyName) {
        Path wanted = Paths.get(System.getProperty("arx.folder", "arx")).toAbsolutePath();
        try {
            folder = Files.createDirectories(wanted);
        } catch (IOException ex) {
            return failed(ERROR_WRITE_FAILED);
        }
        System.out.println("Arx: " + friendlyName + " (" + identifier + ") connected, pages in " + folder);
        return succeeded();
    }

    public static synchronized boolean LogiArxAddUTF8StringAs(String content, String fileName, String mimeType) {
        if (folder == null) {
            return failed(ERROR_NOT_CONNECTED);
        }
        try {
            Files.write(folder.resolve(fileName), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            return failed(ERROR_WRITE_FAILED);
        }
        added.add(fileName);
        return succeeded();
    }

    public static synchronized boolean LogiArxSetIndex(String fileName) {
        if (folder == null) {
            return failed(ERROR_NOT_CONNECTED);
        }
        if (!added.contains(fileName)) {
            return failed(ERROR_FILE_NOT_ADDED);
        }
        System.out.println("Arx shows " + fileName + ": " + folder.resolve(fileName));
        return succeeded();
    }

    public static synchronized int LogiArxGetLastError() {
        return lastError;
    }

    private static boolean succeeded() {
        lastError = ERROR_NONE;
        return true;
    }

    private static boolean failed(int error) {
        lastError = error;
        return false;
    }
}
