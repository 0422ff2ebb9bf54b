// Stand-in for the IntelliJ Platform (not the real API): knows the frame, and so the project, that had the focus last.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public class IdeFocusManager {
    private static final IdeFocusManager instance = new IdeFocusManager();
    private volatile IdeFrame lastFocusedFrame;

    public static IdeFocusManager getGlobalInstance() {
        return instance;
    }

    public IdeFrame getLastFocusedFrame() {
        return lastFocusedFrame;
    }

    /** Stand-in only: the frame of this project gets the focus. */
    public void focus(Project project) {
        lastFocusedFrame = () -> project;
    }
}
