// Stand-in for the IntelliJ Platform (not the real API): the application's extended interface (restart).
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;

public interface ApplicationEx extends Application {
    void restart(boolean exitConfirmed);
}
