// Stand-in for the IntelliJ Platform (not the real API): output text or exit code of a process.
package com.intellij.execution.process;

import java.util.EventObject;

/**
 * No getProcessHandler() as on the platform; the handler is reached through getSource().
 */
public class ProcessEvent extends EventObject {
    private final String text;
    private final int exitCode;

    public ProcessEvent(OSProcessHandler source) {
        this(source, null, 0);
    }

    public ProcessEvent(OSProcessHandler source, String text) {
        this(source, text, 0);
    }

    public ProcessEvent(OSProcessHandler source, int exitCode) {
        this(source, null, exitCode);
    }

    private ProcessEvent(OSProcessHandler source, String text, int exitCode) {
        super(source);
        this.text = text;
        this.exitCode = exitCode;
    }

    public String getText() {
        return text;
    }

    public int getExitCode() {
        return exitCode;
    }
}
