// Stand-in for the IntelliJ Platform (not the real API): a file on disk (from LocalFileSystem).
package com.intellij.openapi.vfs;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import java.io.File;

public class VirtualFile {
    private static final LanguageFileType KOTLIN = new LanguageFileType("Kotlin", new Language("kotlin"));
    private static final LanguageFileType JAVA = new LanguageFileType("JAVA", new Language("JAVA"));
    private static final LanguageFileType JSON = new LanguageFileType("JSON", new Language("JSON"));
    private static final LanguageFileType PLAIN_TEXT = new LanguageFileType("PLAIN_TEXT", new Language("TEXT"));

    private final File file;

    VirtualFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath().replace(File.separatorChar, '/');
    }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public String getNameWithoutExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Picks the type by extension from four fixed ones; the IntelliJ Platform asks its file type
     * registry, so other extensions get their own types there.
     */
    public FileType getFileType() {
        String ext = getExtension();
        if (ext == null) return PLAIN_TEXT;
        switch (ext.toLowerCase()) {
            case "kt": return KOTLIN;
            case "java": return JAVA;
            case "json": return JSON;
            default: return PLAIN_TEXT;
        }
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** Stand-in only: the file on disk. */
    public File getIoFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile v && v.file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "file://" + getPath();
    }
}
