// Stand-in for the IntelliJ Platform (not the real API): the keys of a process's output streams.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

/**
 * No SYSTEM key, unlike the platform.
 */
public final class ProcessOutputTypes {
    public static final Key<?> STDOUT = Key.create("stdout");
    public static final Key<?> STDERR = Key.create("stderr");

    private ProcessOutputTypes() {
    }
}
