/*
 * Predicate that is true only for regular files, filtering out directories.
 */
package com.fenrovel.fenrovel.routes

import java.io.File

internal object ApiRoutesHandlerHandleGetAllPathsCleanedPathsIsFileClosure : (File) -> Boolean { override fun invoke(file: File): Boolean = file.isFile }
