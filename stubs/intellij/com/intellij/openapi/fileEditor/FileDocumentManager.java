// Stand-in for the IntelliJ Platform (not the real API): one Document per file, read from disk on first use.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FileDocumentManager {
    private static final FileDocumentManager instance = new FileDocumentManager();
    private final Map<VirtualFile, Document> documents = new HashMap<>();

    public static FileDocumentManager getInstance() {
        return instance;
    }

    public synchronized Document getDocument(VirtualFile file) {
        Document document = documents.get(file);
        if (document == null) {
            if (file.isDirectory()) return null;
            try {
                String text = Files.readString(file.getIoFile().toPath(), StandardCharsets.UTF_8);
                // Only CRLF becomes LF here; the IntelliJ Platform converts every line separator,
                // a lone CR included, to LF.
                document = new Document(text.replace("\r\n", "\n"));
            } catch (IOException e) {
                return null;
            }
            documents.put(file, document);
        }
        return document;
    }

    public synchronized VirtualFile getFile(Document document) {
        for (Map.Entry<VirtualFile, Document> e : documents.entrySet()) if (e.getValue() == document) return e.getKey();
        return null;
    }
}
