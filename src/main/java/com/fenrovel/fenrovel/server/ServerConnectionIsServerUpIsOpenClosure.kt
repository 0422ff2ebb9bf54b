package com.fenrovel.fenrovel.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Ejecuta la comprobación de si el servidor está abierto en el dispatcher de IO
internal class ServerConnectionIsServerUpIsOpenClosure : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope argument is ignored; the closure runs in the scope withContext creates on
     * Dispatchers.IO.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        withContext(Dispatchers.IO, ServerConnectionIsServerUpIsPortOpenClosure())
}
