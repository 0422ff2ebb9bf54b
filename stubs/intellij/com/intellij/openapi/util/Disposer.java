// Stand-in for the IntelliJ Platform (not the real API): the parent -> children tree of disposables.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();

    private Disposer() {
    }

    /**
     * Accepts any parent, even an already disposed one, whereas the IntelliJ Platform rejects
     * registering under a disposed parent.
     */
    public static void register(Disposable parent, Disposable child) {
        synchronized (children) {
            Disposable old = parents.put(child, parent);
            if (old != null) children.get(old).remove(child);
            children.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
        }
    }

    public static Disposable newDisposable() {
        return new Disposable() {
            @Override
            public void dispose() {
            }

            @Override
            public String toString() {
                return "newDisposable";
            }
        };
    }

    /** Disposes the children (last registered first), then the object itself. */
    public static void dispose(Disposable disposable) {
        disposeChildren(disposable);
        synchronized (children) {
            Disposable parent = parents.remove(disposable);
            if (parent != null && children.containsKey(parent)) children.get(parent).remove(disposable);
        }
        try {
            disposable.dispose();
        } catch (RuntimeException e) {
            System.err.println("[stand-in] dispose failed: " + e);
            e.printStackTrace();
        }
    }

    /** Stand-in only: disposes the children of an object but not the object itself. */
    public static void disposeChildren(Disposable disposable) {
        List<Disposable> kids;
        synchronized (children) {
            kids = children.remove(disposable);
            if (kids == null) return;
            for (Disposable kid : kids) parents.remove(kid);
        }
        for (int i = kids.size() - 1; i >= 0; i--) dispose(kids.get(i));
    }
}
