// Stand-in for the IntelliJ Platform (not the real API): the registered actions by id.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
    private static final ActionManager instance = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() {
        return instance;
    }

    /**
     * A duplicate id replaces the old action here; the IDE reports an error.
     */
    public void registerAction(String actionId, AnAction action) {
        actions.put(actionId, action);
    }

    public AnAction getAction(String actionId) {
        return actions.get(actionId);
    }
}
