/*
 * Downloads a fixed Node.js release for the current OS and CPU, unpacks it into a given directory
 * and records the absolute path of the node binary. checkAndInstallNode is the entry point and
 * calls initializeNode, which creates a NodeVerifier to download the archive, picks the ZIP
 * extractor on Windows or the tar.gz extractor elsewhere, deletes the archive and sets
 * nodeExecutablePath. getNodePlatform builds the "platform-arch" suffix used in the URL, the
 * archive name and the binary path, so all three agree. Errors are logged and rethrown up to
 * checkAndInstallNode, which turns them into false.
 */
package com.fenrovel.fenrovel.utils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

class NodeVerifier(private val extractPath: String) {
    companion object {
        /**
         * The version is part of the download URL, the archive name and the extracted folder name,
         * so changing it changes all three together.
         */
        const val EXPECTED_NODE_VERSION = "18.20.5"
        /**
         * Read once when the class loads and used to pick both the archive extension and the
         * extractor, so the two always match.
         */
        private val OS_NAME = System.getProperty("os.name").lowercase(Locale.getDefault())
        /**
         * Stays null until an install finishes and only the companion can set it, so callers must
         * check it after checkAndInstallNode returns true.
         */
        var nodeExecutablePath: String? = null
            private set

        /**
         * Función de instalacion de Node.js
         * @param extractPath la ruta donde se instala Node.js
         * @return Un valor booleano que indica, si la instalacion fue correcta (true) o incorrecta (false)
         * */
        @JvmStatic
        suspend fun checkAndInstallNode(extractPath: String): Boolean {
            // Any exception from download or extraction ends here, so callers only get the boolean
            // result.
            return try {
                println("Instalando Node.js en: $extractPath")
                initializeNode(extractPath)
                println("Proceso de instalación de Node.js completado exitosamente en $extractPath")
                true
            } catch (e: Exception) {
                println("Error durante la instalación de Node.js: ${e.message}")
                e.printStackTrace()
                false
            }
        }

        private fun extractTarGz(tarGzPath: String, destPath: String) {
            val destDir = File(destPath)
            if (!destDir.exists()) destDir.mkdirs()

            // Bytes are gunzipped and then read as tar entries, and use closes the whole chain;
            // the sequence ends when nextTarEntry returns null at the end of the archive.
            TarArchiveInputStream(GZIPInputStream(FileInputStream(tarGzPath))).use { tarInput ->
                generateSequence { tarInput.nextTarEntry }
                    .forEach { entry ->
                        val destFile = File(destDir, entry.name)

                        if (entry.isDirectory) {
                            destFile.mkdirs()
                        } else {
                            // Creates the parent folders even when the archive has no separate
                            // directory entry for them before the file.
                            destFile.parentFile.mkdirs()
                            // copyTo reads only the current entry's bytes, because
                            // TarArchiveInputStream stops each read at the end of that entry.
                            FileOutputStream(destFile).use { output ->
                                tarInput.copyTo(output)
                            }
                        }
                        // Tar permission bits are not applied when writing, so on macOS or Linux
                        // only entries ending in "/node", such as
                        // "node-v18.20.5-linux-x64/bin/node", are made executable.
                        if ((System.getProperty("os.name").lowercase().contains("mac") && entry.name.endsWith("/node")) ||
                            (System.getProperty("os.name").lowercase().contains("linux") && entry.name.endsWith("/node"))
                        ) {
                            try {
                                destFile.setExecutable(true)
                                println("Permisos de ejecución establecidos para ${entry.name}")
                            } catch (e: Exception) {
                                println("Error al establecer permisos de ejecución en macOS/linux: ${e.message}")
                            }
                        }
                    }
            }
        }

        /**
         * Función para instalar Node Js
         * @throws Exception En caso de error durante el descomprimido, descarga u itinerario de la descarga.
         * @param extractPath la ruta donde se instala Node.js
         * */
        private fun initializeNode(extractPath: String) {
            try {
                val nodejsDir = File(extractPath)
                if (!nodejsDir.exists()) {
                    nodejsDir.mkdirs()
                }

                // A temporary instance is needed because downloadNode and fastExtractZip are
                // instance methods.
                val nodeVerifier = NodeVerifier(extractPath)
                val nodejs = nodeVerifier.downloadNode(nodejsDir)

                if (OS_NAME.contains("windows")) {
                    nodeVerifier.fastExtractZip(nodejs, nodejsDir)
                } else {
                    extractTarGz(nodejs.absolutePath, nodejsDir.absolutePath)
                }

                // Eliminar el archivo descargado después de la extracción
                nodejs.delete()

                println("Instalación de Node.js completada en: ${nodejsDir.absolutePath}")

                val isWindows = System.getProperty("os.name").lowercase().contains("windows")
                // The folder name must match the archive's top folder; for example, Linux x64
                // gives "node-v18.20.5-linux-x64/bin/node", while on Windows the binary sits at
                // the folder's top level.
                nodeExecutablePath = if (isWindows) {
                    "node-v${EXPECTED_NODE_VERSION}-${getNodePlatform()}/node"
                } else {
                    "node-v${EXPECTED_NODE_VERSION}-${getNodePlatform()}/bin/node"
                }
                // The relative path is resolved against the install folder to give an absolute
                // path.
                nodeExecutablePath = File(nodejsDir, nodeExecutablePath!!).absolutePath
            } catch (e: Exception) {
                println("Error durante la instalación de Node.js: ${e.message}")
                e.printStackTrace()
                // Rethrown so checkAndInstallNode can report false.
                throw e
            }
        }

        /**
         * Función para mapear el arch_os con plataforma estandar.
         * @return la plataforma y la arquitectura
         * */
        fun getNodePlatform(): String {
            val os = System.getProperty("os.name").lowercase(Locale.getDefault())
            val arch = System.getProperty("os.arch").lowercase(Locale.getDefault())

            // For example, os.name "Mac OS X" is lowercased to "mac os x" and maps to "darwin";
            // any OS that matches none of the tests stops the install with an exception.
            val platform = when {
                os.contains("windows") -> "win"
                os.contains("mac") -> "darwin"
                os.contains("nix") || os.contains("nux") || os.contains("aix") -> "linux"
                else -> throw RuntimeException("Sistema operativo no soportado: $os")
            }

            // The order matters: "x86_64" contains "86", so it must be tested as x64 before the
            // generic "86" check; "aarch64" is tested before plain "arm".
            val architecture = when {
                arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
                arch.contains("amd64") || arch.contains("x86_64") -> "x64"
                // 32-bit ARM maps to "arm" only on Linux; any other OS reporting "arm" gets
                // "arm64".
                arch.contains("arm") -> if (platform == "linux") "arm" else "arm64"
                // Catches 32-bit names such as "x86", "i386" or "i686", which all contain "86".
                arch.contains("86") || arch.contains("32") -> "x86"
                else -> throw RuntimeException("Arquitectura no soportada: $arch")
            }

            println("SO detectado: $os $arch")

            return "$platform-$architecture"
        }
    }

    private fun downloadNode(nodejsDir: File): File {
        try {
            val platform = getNodePlatform()
            val extension = if (OS_NAME.contains("windows")) "zip" else "tar.gz"
            // The base can be overridden with the system property fenrovel.node.dist; the path
            // then adds "/v<version>/node-v<version>-<platform>.<ext>".
            val downloadUrl =
                "${System.getProperty("fenrovel.node.dist", "https://nodejs.org/dist")}/v${EXPECTED_NODE_VERSION}/node-v${EXPECTED_NODE_VERSION}-${platform}.${extension}"

            val BUFFER_SIZE = 32768
            // The archive is saved inside the install folder, and initializeNode deletes it after
            // extraction.
            val outputFile = File(nodejsDir, "node-v${EXPECTED_NODE_VERSION}-${platform}.${extension}").absoluteFile

            println("Iniciando descarga de Node.js desde: $downloadUrl")
            // Copies in 32 KiB chunks until read returns -1, and closes both streams even when the
            // copy fails.
            BufferedInputStream(URL(downloadUrl).openStream()).use { input ->
                FileOutputStream(outputFile).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                    }
                }
            }
            println("Node.js descargado en: ${outputFile.absolutePath}")
            return outputFile
        } catch (e: Exception) {
            println("Error en la descarga de Node.js: ${e.message}")
            e.printStackTrace()
            throw e
        }
    }

    private fun fastExtractZip(zipFile: File, destDir: File) {
        try {
            val BUFFER_SIZE = 32768

            println("Iniciando extracción del archivo ZIP de Node.js")
            // Entries are written in the order the ZIP lists them, and use closes the archive
            // afterwards.
            ZipFile(zipFile).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    val entryDest = File(destDir, entry.name)

                    if (entry.isDirectory) {
                        entryDest.mkdirs()
                    } else {
                        // Creates missing parent folders for files whose directory entry has not
                        // been seen yet.
                        entryDest.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input ->
                            entryDest.outputStream().use { output ->
                                val buffer = ByteArray(BUFFER_SIZE)
                                var count: Int
                                while (input.read(buffer).also { count = it } != -1) {
                                    output.write(buffer, 0, count)
                                }
                            }
                        }
                    }
                    // initializeNode calls this only when the OS name contains "windows", so on
                    // that path this macOS/Linux test does not match and no permissions are
                    // changed.
                    if ((System.getProperty("os.name").lowercase().contains("mac") && entry.name.endsWith("/node")) ||
                        (System.getProperty("os.name").lowercase().contains("linux") && entry.name.endsWith("/node"))
                    ) {
                        try {
                            entryDest.setExecutable(true)
                            println("Permisos de ejecución establecidos para ${entry.name} en macOS")
                        } catch (e: Exception) {
                            println("Error al establecer permisos de ejecución en macOS: ${e.message}")
                        }
                    }
                }
            }
            println("Proceso de extracción terminado en path: ${destDir.absolutePath}")
        } catch (e: Exception) {
            println("Error detectado a la hora de extraer la versión de Node: ${e.message}")
            e.printStackTrace()
            throw e
        }
    }
}
