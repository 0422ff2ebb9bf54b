// Stand-in for the IntelliJ Platform (not the real API): gives the one application object (created lazily).
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public final class ApplicationManager {
    private static volatile Application application;

    private ApplicationManager() {
    }

    /**
     * Never null here, because the first call creates the application; the IDE's stays null until
     * startup sets it.
     */
    public static Application getApplication() {
        Application app = application;
        if (app == null) {
            synchronized (ApplicationManager.class) {
                if (application == null) application = new ApplicationImpl();
                app = application;
            }
        }
        return app;
    }
}
