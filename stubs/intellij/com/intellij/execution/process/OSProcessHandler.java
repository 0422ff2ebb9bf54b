// Stand-in for the IntelliJ Platform (not the real API): runs a real process and hands its output lines to listeners.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Unlike the platform class, there is no waitFor(), getCommandLine() or getCharset(); wait on
 * getProcess() instead.
 */
public class OSProcessHandler {
    private final Process process;
    private final String commandLine;
    private final Charset charset;
    private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile boolean terminated;

    public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        this.process = commandLine.createProcess();
        this.commandLine = commandLine.getCommandLineString();
        this.charset = commandLine.getCharset() != null ? commandLine.getCharset() : Charset.defaultCharset();
    }

    public Process getProcess() {
        return process;
    }

    public void addProcessListener(ProcessListener listener) {
        listeners.add(listener);
    }

    private synchronized void notifyListeners(Consumer<ProcessListener> call) {
        for (ProcessListener l : listeners) {
            try {
                call.accept(l);
            } catch (RuntimeException e) {
                System.err.println("[stand-in] process listener failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** Starts reading the output (line by line, with line ends) and watching for the end of the process. */
    public void startNotify() {
        synchronized (this) {
            if (started) return;
            started = true;
        }
        notifyListeners(l -> l.startNotified(new ProcessEvent(this)));
        Thread out = reader(process.getInputStream(), ProcessOutputTypes.STDOUT, "stdout");
        Thread err = reader(process.getErrorStream(), ProcessOutputTypes.STDERR, "stderr");
        Thread watcher = new Thread(() -> {
            int exitCode;
            try {
                exitCode = process.waitFor();
                out.join();
                err.join();
            } catch (InterruptedException e) {
                return;
            }
            terminated = true;
            notifyListeners(l -> l.processTerminated(new ProcessEvent(this, exitCode)));
        }, "OSProcessHandler watcher: " + commandLine);
        watcher.setDaemon(true);
        watcher.start();
    }

    private Thread reader(InputStream stream, Key<?> type, String name) {
        Thread t = new Thread(() -> {
            try (Reader reader = new InputStreamReader(stream, charset)) {
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = reader.read()) >= 0) {
                    line.append((char) c);
                    if (c == '\n') {
                        emit(line.toString(), type);
                        line.setLength(0);
                    }
                }
                if (line.length() > 0) emit(line.toString(), type);
            } catch (IOException ignored) {
                // stream closed: the process is gone
            }
        }, "OSProcessHandler " + name + ": " + commandLine);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void emit(String text, Key<?> type) {
        notifyListeners(l -> l.onTextAvailable(new ProcessEvent(this, text), type));
    }

    /** Destroys the process and its descendants. */
    public void destroyProcess() {
        notifyListeners(l -> l.processWillTerminate(new ProcessEvent(this), true));
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }

    public boolean isProcessTerminated() {
        return terminated;
    }
}
