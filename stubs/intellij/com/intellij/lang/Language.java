// Stand-in for the IntelliJ Platform (not the real API): a language known by its id.
package com.intellij.lang;

public class Language {
    private final String id;

    public Language(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return "Language: " + id;
    }
}
