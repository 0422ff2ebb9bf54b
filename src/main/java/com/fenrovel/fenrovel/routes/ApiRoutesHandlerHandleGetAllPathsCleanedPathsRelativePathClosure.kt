/*
 * Gives a file's path relative to basePath with '/' separators, or file.path when no relative path
 * exists.
 */
package com.fenrovel.fenrovel.routes

import com.intellij.openapi.util.io.FileUtil
import java.io.File

internal class ApiRoutesHandlerHandleGetAllPathsCleanedPathsRelativePathClosure(private val basePath: String) : (File) -> String {
    override fun invoke(file: File): String =
        FileUtil.getRelativePath(basePath, file.path, '/') ?: file.path
}
