/*
 * Writes a string map to a file as encrypted JSON. The map is encoded with the JSON instance held
 * by ContextUtils and passed through its encrypt. The result is prefixed with a one-line warning
 * header and written in one go, replacing whatever the file held before.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.encodeToString

internal class ContextUtilsSaveEncryptedFileClosure(
    private val file: File,
    private val contextUtils: ContextUtils,
    private val data: Map<String, String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Crear directorios padre si no existen
            file.parentFile?.mkdirs()

            val jsonContent = contextUtils.json.encodeToString(data)

            // Cifrar el contenido
            val encryptedContent = contextUtils.encrypt(jsonContent)

            // Escribir con header de seguridad
            val contentWithHeader =
                "// WARNING: DO NOT MODIFY THIS FILE MANUALLY. This file is managed by FenroVel and any manual changes may cause unexpected behavior.\n" +
                        encryptedContent

            // If any step fails, from making folders to encoding, encrypting or writing, the error
            // is logged with the file name and rethrown, so the caller still sees it.
            // ContextUtilsTest looks for this header at the start of a rebuilt file.
            file.writeText(contentWithHeader)

            contextUtils.logger.info("Archivo guardado exitosamente: ${file.absolutePath}")

        } catch (e: Exception) {
            contextUtils.logger.error("Error al guardar archivo ${file.name}", e)
            throw e
        }
    }
}
