// Stand-in for the IntelliJ Platform (not the real API): a process could not be started.
package com.intellij.execution;

/**
 * Only the message-and-cause constructor, unlike the platform class.
 */
public class ExecutionException extends Exception {
    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
