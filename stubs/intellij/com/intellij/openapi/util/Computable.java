// Stand-in for the IntelliJ Platform (not the real API): a computation returning a value.
package com.intellij.openapi.util;

public interface Computable<T> {
    T compute();
}
