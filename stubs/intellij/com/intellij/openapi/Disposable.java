// Stand-in for the IntelliJ Platform (not the real API): something that can be disposed (see Disposer).
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
