/*
 * Loads one settings file as a string map: it checks that the file exists and passes
 * verifyFileIntegrity, strips the warning header, decrypts the rest and decodes it as JSON. On a
 * missing, invalid, blank or undecodable file, and on any other Exception, it returns
 * contextUtils.createInitialFile(file) instead of failing.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ContextUtilsLoadEncryptedFileClosure(
    private val file: File,
    private val contextUtils: ContextUtils
) : suspend (CoroutineScope) -> Map<String, String> {

    override suspend fun invoke(scope: CoroutineScope): Map<String, String> {
        return try {
            if (!file.exists()) {
                contextUtils.logger.warn("Archivo no encontrado: ${file.name}")
                // Crear archivo inicial si no existe
                return contextUtils.createInitialFile(file)
            }

            val content = file.readText()

            // Validar integridad del archivo
            if (!contextUtils.verifyFileIntegrity(content)) {
                return contextUtils.createInitialFile(file)
            }

            // Extraer contenido después del header de seguridad
            val encryptedContent = content.substringAfter(
                "// WARNING: DO NOT MODIFY THIS FILE MANUALLY. This file is managed by FenroVel and " +
                        "any manual changes may cause unexpected behavior."
            ).trim()

            // A file holding only the header leaves nothing after trim and goes to
            // createInitialFile instead of being decrypted.
            if (encryptedContent.isBlank()) {
                return contextUtils.createInitialFile(file)
            }

            // The inner catch keeps decrypt or JSON errors apart from read errors caught outside;
            // both fall back to createInitialFile.
            try {
                // Descifrar y deserializar el contenido
                val decryptedContent = contextUtils.decrypt(encryptedContent)

                // Intentar deserializar como Map
                val result = contextUtils.json.decodeFromString<Map<String, String>>(decryptedContent)

                contextUtils.logger.debug("Archivo ${file.name} cargado exitosamente con ${result.size} elementos")
                // The decoded map is returned as is; no keys are added for a file that lacks them.
                result

            } catch (e: Exception) {
                contextUtils.logger.error("Error al deserializar ${file.name}, recreando archivo", e)
                return contextUtils.createInitialFile(file)
            }

        } catch (e: Exception) {
            contextUtils.logger.error("Error al cargar archivo ${file.name}", e)
            return contextUtils.createInitialFile(file)
        }
    }
}
