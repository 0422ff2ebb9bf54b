// Stand-in for the IntelliJ Platform (not the real API): a frame of the IDE, with the project it shows.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
    Project getProject();
}
