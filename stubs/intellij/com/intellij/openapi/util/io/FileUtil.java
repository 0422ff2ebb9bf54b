// Stand-in for the IntelliJ Platform (not the real API): file path helpers.
package com.intellij.openapi.util.io;

import java.util.ArrayList;
import java.util.List;

public final class FileUtil {
    private FileUtil() {
    }

    /** The path of file relative to base, with the given separator ("../" when outside); "." when equal. */
    public static String getRelativePath(String basePath, String filePath, char separator) {
        List<String> base = segments(basePath);
        List<String> file = segments(filePath);
        boolean baseAbsolute = basePath.startsWith("/") || basePath.startsWith("\\");
        boolean fileAbsolute = filePath.startsWith("/") || filePath.startsWith("\\");
        if (baseAbsolute != fileAbsolute) return null;
        if (!base.isEmpty() && !file.isEmpty() && base.get(0).endsWith(":") && !base.get(0).equalsIgnoreCase(file.get(0)))
            return null;
        // This stub compares segments case-sensitively on every system, except for the drive check
        // above, whereas the platform's FileUtil follows the file system's case sensitivity.
        int common = 0;
        while (common < base.size() && common < file.size() && base.get(common).equals(file.get(common))) common++;
        StringBuilder sb = new StringBuilder();
        for (int i = common; i < base.size(); i++) {
            if (sb.length() > 0) sb.append(separator);
            sb.append("..");
        }
        for (int i = common; i < file.size(); i++) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(file.get(i));
        }
        return sb.length() == 0 ? "." : sb.toString();
    }

    private static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..") && !result.isEmpty() && !result.get(result.size() - 1).equals("..")) {
                result.remove(result.size() - 1);
            } else {
                result.add(part);
            }
        }
        return result;
    }
}
