// Stand-in for the IntelliJ Platform (not the real API): finds VirtualFiles for existing files on disk.
package com.intellij.openapi.vfs;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem {
    private static final LocalFileSystem instance = new LocalFileSystem();
    private final Map<File, VirtualFile> files = new ConcurrentHashMap<>();

    public static LocalFileSystem getInstance() {
        return instance;
    }

    public VirtualFile findFileByIoFile(File file) {
        File f = file.toPath().toAbsolutePath().normalize().toFile();
        if (!f.exists()) return null;
        return files.computeIfAbsent(f, VirtualFile::new);
    }
}
