// Stand-in for the IntelliJ Platform (not the real API): icon scaling (an empty icon of the new size, same toString).
package com.intellij.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;
import java.awt.Component;

public final class IconUtil {
    private IconUtil() {
    }

    public static Icon scale(Icon icon, Component ancestor, float scale) {
        return new IconLoader.PathIcon(icon.toString(), Math.round(icon.getIconWidth() * scale),
                Math.round(icon.getIconHeight() * scale));
    }
}
