// Stand-in for the IntelliJ Platform (not the real API): a command line that starts a real process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeneralCommandLine {
    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private File workDirectory;
    private Charset charset = Charset.defaultCharset();

    public GeneralCommandLine() {
    }

    public String getExePath() {
        return exePath;
    }

    public void setExePath(String exePath) {
        this.exePath = exePath;
    }

    public GeneralCommandLine withParameters(String... parameters) {
        Collections.addAll(this.parameters, parameters);
        return this;
    }

    public File getWorkDirectory() {
        return workDirectory;
    }

    public void setWorkDirectory(File workDirectory) {
        this.workDirectory = workDirectory;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public String getCommandLineString() {
        StringBuilder sb = new StringBuilder();
        for (String part : getCommand()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(part.isEmpty() || part.contains(" ") ? "\"" + part + "\"" : part);
        }
        return sb.toString();
    }

    private List<String> getCommand() {
        List<String> command = new ArrayList<>();
        command.add(exePath);
        command.addAll(parameters);
        return command;
    }

    /**
     * Unlike the IntelliJ class, which first checks that the work directory exists and throws its
     * own ExecutionException, this stub leaves a missing directory to ProcessBuilder.start and
     * wraps the resulting IOException.
     */
    public Process createProcess() throws ExecutionException {
        if (exePath == null) throw new ExecutionException("Executable is not specified", null);
        ProcessBuilder builder = new ProcessBuilder(getCommand());
        if (workDirectory != null) builder.directory(workDirectory);
        try {
            return builder.start();
        } catch (IOException e) {
            throw new ExecutionException("Cannot run program \"" + exePath + "\"" +
                    (workDirectory != null ? " (in directory \"" + workDirectory + "\")" : "") + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return getCommandLineString();
    }
}
