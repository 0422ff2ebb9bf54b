// Stand-in for the IntelliJ Platform (not the real API): a file type of a language (Kotlin, JAVA, JSON, PLAIN_TEXT).
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public class LanguageFileType implements FileType {
    private final String name;
    private final Language language;

    public LanguageFileType(String name, Language language) {
        this.name = name;
        this.language = language;
    }

    @Override
    public String getName() {
        return name;
    }

    public Language getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return name;
    }
}
