// Stand-in for the IntelliJ Platform (not the real API): scaled UI sizes (scale 1 here).
package com.intellij.util.ui;

import java.awt.Insets;

public final class JBUI {
    private JBUI() {
    }

    public static Insets insetsBottom(int bottom) {
        return new Insets(0, 0, bottom, 0);
    }
}
