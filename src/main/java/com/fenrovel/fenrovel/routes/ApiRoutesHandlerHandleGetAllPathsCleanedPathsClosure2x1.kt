package com.fenrovel.fenrovel.routes

import java.io.File

internal object ApiRoutesHandlerHandleGetAllPathsCleanedPathsClosure2x1 : (File) -> Boolean { override fun invoke(file: File): Boolean = file.isFile }
