// Stand-in for the IntelliJ Platform (not the real API): browse(url) prints the URL and keeps it (browsed).
package com.intellij.ide;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BrowserUtil {
    /** Stand-in only: every URL asked to be browsed. */
    public static final List<String> browsed = new CopyOnWriteArrayList<>();

    private BrowserUtil() {
    }

    public static void browse(String url) {
        browsed.add(url);
        System.out.println("[stand-in] BrowserUtil.browse " + url);
    }
}
