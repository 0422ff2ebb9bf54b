// Stand-in for the IntelliJ Platform (not the real API): a colour with a dark-theme variant (the light one is used).
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
    public static final JBColor BLACK = new JBColor(Color.BLACK, Color.WHITE);

    public JBColor(Color regular, Color dark) {
        // The dark colour is ignored here, while the platform's JBColor uses it under a dark
        // theme.
        super(regular.getRGB(), regular.getAlpha() != 255);
    }
}
