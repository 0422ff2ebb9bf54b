// Stand-in for the IntelliJ Platform (not the real API): icons that remember their path and load nothing.
package com.intellij.openapi.util;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public final class IconLoader {
    private IconLoader() {
    }

    public static Icon getIcon(String path, Class<?> aClass) {
        return new PathIcon(path, 16, 16);
    }

    /** Stand-in only: an empty icon of a size whose toString is its path. */
    public static final class PathIcon implements Icon {
        private final String path;
        private final int width;
        private final int height;

        public PathIcon(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
