/*
 * Serves as the IDE-side handler layer behind HTTP routes. Each suspend method turns a request
 * body or argument into an action on the running IntelliJ instance or on a key/value store, and
 * answers with a status string, map, Boolean or HttpStatusCode. Most methods catch exceptions and
 * report them in that returned value instead of throwing. Editor queries resolve the project
 * through getCurrentProject and touch PSI or editors only inside a read action or invokeAndWait,
 * launched from Dispatchers.IO. Credentials, the session and provider links and regions go to
 * "secret.json", while model, tuning values, autoSelect and the user id go to "globalState.json".
 * The only mutable state kept here is the pasteInProgress flag.
 */
package com.fenrovel.fenrovel.routes

import com.fenrovel.fenrovel.fenroVelToolWindow.FenroVelToolWindow
import com.google.gson.Gson
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import unnamed.ContextUtils
import unnamed.DynamicConfig

/**
 * Holds no per-request state. Some methods write through the instance's own context field, while
 * others use the ContextUtils passed by the caller, and which one a given method uses is fixed in
 * its body.
 */
class ApiRoutesHandler {
    internal val logger: Logger = LoggerFactory.getLogger(ApiRoutesHandler::class.java)
    /**
     * Used only by handleGetProvider, handleApiKey and handleConfig; every other persisting method
     * uses its contextUtils argument instead.
     */
    private val context = ContextUtils()

    private fun getCurrentProject(): Project? {
        // Prefers the project of the last focused IDE frame. If there is no such frame, or it has
        // no project, it falls back to the first open project, and it yields null when none is
        // open. For example, with two projects open and the second focused, the second is
        // returned.
        return IdeFocusManager.getGlobalInstance().lastFocusedFrame?.project ?: ProjectManager.getInstance().openProjects.firstOrNull()
    }

    /**
     * Only logs and prints the response body and echoes it back in a confirmation string. A
     * failure while reading the body is returned as text, not thrown, so callers must inspect the
     * string.
     */
    suspend fun handleShowErrorMessage(response: HttpResponse): String {
        return try {
            val message = response.bodyAsText()
            logger.error("Mensaje de error recibido: $message")
            logger.info("Mostrando mensaje de error al usuario: $message")
            println("Mostrando mensaje de error: $message")
            "Mensaje de error mostrado: $message"
        } catch (e: Exception) {
            "Error al procesar el mensaje: ${e.message}"
        }
    }

    suspend fun handleShowWarningMessage(response: HttpResponse) {
        // Runs the warning closure on the Default dispatcher with the response and this handler.
        // There is no catch here, so anything the closure throws reaches the caller.
        withContext(Dispatchers.Default, ApiRoutesHandlerHandleShowWarningMessageClosure(response, this))
    }

    /**
     * Same shape as handleShowErrorMessage but logs at info level. A body-read failure is logged
     * with its stack trace and returned as an error string.
     */
    suspend fun handleShowInformationMessage(response: HttpResponse): String {
        return try {
            val message = response.bodyAsText()
            logger.info("Mensaje informativo recibido: $message")
            logger.info("Mostrando mensaje informativo al usuario: $message")
            "Mensaje informativo registrado y mostrado: $message"
        } catch (e: Exception) {
            logger.error("Error al procesar el mensaje informativo", e)
            "Error al procesar el mensaje informativo: ${e.message}"
        }
    }


    suspend fun handleGetLanguage(): String {
        // PSI and editor state may be read off the event thread only inside a read action, so the
        // Computable runs there while the coroutine sits on an IO thread.
        return withContext(Dispatchers.IO) {
            try {
                ApplicationManager.getApplication().runReadAction(Computable {
                    val project = getCurrentProject()
                    // With split editors several files can be selected; only the first one in the
                    // array is used.
                    val currentFile = project?.let {
                        FileEditorManager.getInstance(it).selectedFiles
                    }?.firstOrNull()

                    // The result is the PSI language id, or "unknown" when the file has no PSI. A
                    // fixed Spanish message is returned when there is no project or open file, and
                    // an "Error:" string on exceptions, all through the same return value.
                    if (project != null && currentFile != null) {
                        val psiFile = PsiManager.getInstance(project).findFile(currentFile)
                        val language = psiFile?.language?.id ?: "unknown"
                        logger.info("Lenguaje del archivo actual: $language")
                        language
                    } else {
                        logger.warn("No se encontró ningún archivo abierto")
                        "No hay archivo abierto"
                    }
                })
            } catch (e: Exception) {
                logger.error("Error al obtener el lenguaje del archivo", e)
                "Error: ${e.message}"
            }
        }
    }

    suspend fun handleGetFilename(): String {
        return withContext(Dispatchers.IO) {
            try {
                // Returns an empty string for no project, no selected file or any exception, so
                // callers cannot tell these cases apart.
                ApplicationManager.getApplication().runReadAction(Computable {
                    val project = getCurrentProject()
                    if (project != null) {
                        val currentFile =
                            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
                        if (currentFile != null) {
                            // Only the extension is lowercased with the default locale. For
                            // example, "Main.KT" becomes "Main.kt", and a file with no extension
                            // such as "Makefile" stays as it is because the null extension adds
                            // "".
                            val fileName =
                                currentFile.nameWithoutExtension + (currentFile.extension?.let { "." + it.lowercase(
                                    Locale.getDefault()
                                ) } ?: "")
                            // Exits only the Computable lambda, handing fileName back through
                            // runReadAction.
                            return@Computable fileName
                        }
                    }
                    ""
                })
            } catch (e: Exception) {
                logger.error("Error al obtener el nombre del archivo", e)
                ""
            }
        }
    }

    suspend fun handleGetAllPaths(): String {
        val gson = Gson()
        return withContext(Dispatchers.IO) {
            try {
                // The read action only captures basePath and name. The disk walk below runs
                // outside it, since it reads the file system rather than PSI.
                val projectInfo = ApplicationManager.getApplication().runReadAction(Computable {
                    val project = getCurrentProject()
                    project?.basePath to project?.name
                })
                // Both values are null when no project is open, which leads to the empty-array
                // branch.
                val (basePath, projectName) = projectInfo

                if (basePath != null) {
                    // walkTopDown visits every entry under the root, including ignored
                    // directories. The chain keeps only regular files, maps them to relative path
                    // strings, drops ignored ones, then sorts in natural String order, so for
                    // example "src/B.kt" comes before "src/a.kt".
                    val projectDir = File(basePath)

                    // Filtros y exclusiones
                    val ideaIgnorePatterns = setOf("/.idea/", "/out/", "/build/", "/target/", "/.gradle/")
                    // Both sets are built on each call and handed to the not-ignored filter. That
                    // filter runs after the relative-path mapping, so it sees strings, not File
                    // objects.
                    val ignoreExtensions = setOf(".class", ".jar", ".war", ".iml", ".bin", ".lock")

                    // Filtrar archivos y obtener rutas
                    val cleanedPaths = projectDir.walkTopDown()
                        .filter(ApiRoutesHandlerHandleGetAllPathsCleanedPathsIsFileClosure)
                        .map(ApiRoutesHandlerHandleGetAllPathsCleanedPathsRelativePathClosure(basePath))
                        .filter(ApiRoutesHandlerHandleGetAllPathsCleanedPathsNotIgnoredClosure(ideaIgnorePatterns, ignoreExtensions))
                        .sorted()
                        .toList()

                    logger.info("Obtenidos ${cleanedPaths.size} archivos del proyecto $projectName")
                    // Gson turns the sorted list into a JSON array of strings.
                    gson.toJson(cleanedPaths)
                } else {
                    logger.warn("No se pudo obtener la ruta base del proyecto")
                    // An empty project, a missing base path and a caught exception all yield "[]",
                    // so the caller gets the same answer for each.
                    gson.toJson(emptyList<String>())
                }
            } catch (e: Exception) {
                logger.error("Error al obtener las rutas de los archivos", e)
                gson.toJson(emptyList<String>())
            }
        }
    }

    suspend fun handleGetIdeLanguage(): String {
        logger.info("Obteniendo el idioma del IDE")
        return try {
            // Reads the JVM default locale, not a per-project setting. For es_ES this yields "es",
            // giving {"ok":true,"ideLanguage":"es"}.
            val language = Locale.getDefault().language
            if (language.isBlank()) {
                // A blank language is routed into the catch block, so it produces the ok=false
                // shape like any other failure.
                throw Exception("No se pudo determinar el idioma del sistema")
            }
            logger.info("Idioma obtenido: $language")

            val responseBuilder = JSONObject().apply {
                put("ok", true)
                put("ideLanguage", language)
            }
            responseBuilder.toString()
        } catch (e: Exception) {
            logger.error("Error al obtener el idioma del IDE", e)
            val errorMessage = "Error al obtener el idioma del IDE: ${e.message}"

            // Error responses carry "ok":false and an "error" text instead of "ideLanguage", so
            // callers should branch on "ok".
            val errorResponseBuilder = JSONObject().apply {
                put("ok", false)
                put("error", errorMessage)
            }
            errorResponseBuilder.toString()
        }
    }

    suspend fun handleIsAnonymous(contextUtils: ContextUtils): Boolean {
        val isAnonymous = try {
            // sessionValue is true when a non-blank "vicunaSession" entry exists in "secret.json",
            // which is the key handleVicunaSession writes. It is negated below, so a stored
            // session means not anonymous.
            val sessionValue = !contextUtils.get("vicunaSession", "secret.json").isNullOrBlank()
            logger.info("Estado de sesión: $sessionValue")
            !sessionValue
        } catch (e: Exception) {
            logger.error("Error al obtener el estado de anonimato", e)
            // If the store cannot be read, the user is treated as anonymous.
            true
        }
        logger.info("Estado de anonimato final: $isAnonymous")
        return isAnonymous
    }

    suspend fun handleGetProvider(): String {
        return try {
            // Reads through the handler's own context field, not a caller-supplied ContextUtils.
            // An error comes back as a plain string in the same slot as a provider name.
            val fallbackProvider = context.getProvider()
            logger.info("Usando proveedor: $fallbackProvider")
            fallbackProvider
        } catch (e: Exception) {
            logger.error("Error al obtener el provider", e)
            "Error al obtener provider: ${e.message}"
        }
    }

    suspend fun handleNewFileWithCode(requestBody: Map<String, String>): Map<String, String> {
        // A missing "code" entry skips the whole write and returns an error map. Empty code is
        // still written as an empty file.
        return requestBody["code"]?.let { code ->
            try {
                // Names are unique only to the second. A second call within the same second
                // targets the same file, and writeText replaces its content.
                val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
                val fileName = "code_${timestamp}.kt"
                // With no project, basePath is null, and java.io.File then treats the child path
                // as relative to the process working directory.
                val savedCodeDirectory = File(getCurrentProject()?.basePath, "src/main/resources/saved_code")
                val file = File(savedCodeDirectory, fileName)

                if (!savedCodeDirectory.exists()) {
                    // If mkdirs returns false, the exception below becomes an error map whose
                    // "details" carry the message.
                    if (savedCodeDirectory.mkdirs()) {
                        logger.info("Directorio creado: ${savedCodeDirectory.absolutePath}")
                    } else {
                        throw Exception("No se pudo crear el directorio")
                    }
                }

                file.writeText(code)
                logger.info("Código guardado en archivo: $fileName")
                mapOf("message" to "Código guardado exitosamente", "fileName" to fileName)
            } catch (e: Exception) {
                logger.error("Error al guardar el código", e)
                mapOf("error" to "No se pudo guardar el código", "details" to (e.message ?: "Unknown error"))
            }
        } ?: run {
            logger.warn("Intento de guardar código sin proporcionar el parámetro 'code'")
            mapOf("error" to "Se requiere el parámetro 'code'")
        }
    }

    /**
     * Unlike most handlers here, this one reports problems by throwing. A missing key or value
     * raises IllegalArgumentException, and a store failure is logged and rethrown, so the calling
     * route decides the HTTP response.
     */
    suspend fun handlePostSecrets(requestBody: Map<String, String>, contextUtils: ContextUtils) {
        val key = requestBody["key"]
        val value = requestBody["value"]

        if (key == null || value == null) {
            throw IllegalArgumentException("Se requieren los parámetros 'key' y 'value'")
        }

        try {
            contextUtils.store(key, value, "secret.json")
        } catch (e: Exception) {
            logger.error("Error al almacenar el secreto", e)
            throw e
        }
    }

    /**
     * Deletes the entry with this id from "secret.json" and turns any failure into a returned
     * message.
     */
    suspend fun handleDeleteSecret(id: String, contextUtils: ContextUtils): String {
        return try {
            contextUtils.delete(id, "secret.json")
            logger.info("Entrada de secret eliminado: $id")
            "Entrada de secret eliminado correctamente"
        } catch (e: Exception) {
            logger.error("Error al eliminar la entrada de secret: $id", e)
            "Error al eliminar la entrada de secret: ${e.message}"
        }
    }

    suspend fun handleOrgId(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils,
        provider: String?
    ): String {
        val value = requestBody["value"]

        // The provider is validated before the value, so a request missing both gets the provider
        // message. The stored key is "<provider>_orgId"; for example, provider "p1" gives
        // "p1_orgId".
        if (provider.isNullOrBlank()) {
            logger.warn("Intento de almacenar ID de organización sin especificar proveedor válido")
            return "Se requiere un proveedor válido"
        }

        if (value == null) {
            logger.warn("Intento de almacenar ID de organización sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        val key = "${provider}_orgId"
        return try {
            contextUtils.store(key, value, "secret.json")
            logger.info("ID de organización almacenado con éxito: $key")
            "ID de organización almacenado con éxito"
        } catch (e: Exception) {
            logger.error("Error al almacenar el ID de organización", e)
            "Error al almacenar el ID de organización: ${e.message}"
        }
    }

    /**
     * Writes through the handler's own context field, not a caller-supplied ContextUtils.
     */
    suspend fun handleApiKey(requestBody: Map<String, String>, currentProvider: String?): String {
        val value = requestBody["value"]
        val requestProvider = requestBody["provider"]

        if (value == null) {
            logger.warn("Intento de almacenar clave API sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        // A "provider" in the request body wins over currentProvider. If both are null, the
        // template renders null as text and the key becomes "API_KEY_null". The "API_KEY_" prefix
        // matches the lookup in handleConnectedProviders.
        val key = if (requestProvider != null) "API_KEY_$requestProvider" else "API_KEY_$currentProvider"
        return try {
            context.store(key, value, "secret.json")
            logger.info("Clave API almacenada con éxito: $key")
            "Clave API almacenada con éxito"
        } catch (e: Exception) {
            logger.error("Error al almacenar la clave API", e)
            "Error al almacenar la clave API: ${e.message}"
        }
    }

    suspend fun handleCustomLink(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils,
        provider: String?
    ): String {
        val value = requestBody["value"]

        // Same checks and order as handleOrgId, with the entry stored under
        // "<provider>_customLink" in "secret.json".
        if (provider.isNullOrBlank()) {
            logger.warn("Intento de almacenar enlace personalizado sin especificar proveedor válido")
            return "Se requiere un proveedor válido"
        }

        if (value == null) {
            logger.warn("Intento de almacenar enlace personalizado sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        val key = "${provider}_customLink"
        return try {
            contextUtils.store(key, value, "secret.json")
            logger.info("Enlace personalizado almacenado correctamente: $key")
            "Enlace personalizado almacenado correctamente"
        } catch (e: Exception) {
            logger.error("Error al almacenar el enlace personalizado", e)
            "Error al almacenar el enlace personalizado: ${e.message}"
        }
    }

    suspend fun handleGoogleOauth(value: String, contextUtils: ContextUtils) {
        // Runs the OAuth closure on the IO dispatcher with the store, value and this handler.
        // There is no catch, so its exceptions reach the caller.
        withContext(Dispatchers.IO, ApiRoutesHandlerHandleGoogleOauthClosure(contextUtils, value, this))
    }

    suspend fun handleGlobalState(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils
    ): String {
        val key = requestBody["key"]
        val value = requestBody["value"]

        // Any key is accepted. It is written with update into "globalState.json" rather than
        // stored in "secret.json".
        if (key == null || value == null) {
            logger.warn("Intento de actualizar estado global sin proporcionar 'key' o 'value'")
            return "Se requieren los parámetros 'key' y 'value'"
        }

        return try {
            contextUtils.update(key, value, "globalState.json")
            logger.info("Estado global actualizado: $key")
            "Estado global actualizado correctamente"
        } catch (e: Exception) {
            logger.error("Error al actualizar el estado global: $key", e)
            "Error al actualizar el estado global: ${e.message}"
        }
    }

    /**
     * Mirrors handleDeleteSecret but removes the entry from "globalState.json".
     */
    suspend fun handleDeleteGlobalState(id: String, contextUtils: ContextUtils): String {
        return try {
            contextUtils.delete(id, "globalState.json")
            logger.info("Entrada de estado global eliminada: $id")
            "Entrada de estado global eliminada correctamente"
        } catch (e: Exception) {
            logger.error("Error al eliminar la entrada de estado global: $id", e)
            "Error al eliminar la entrada de estado global: ${e.message}"
        }
    }

    suspend fun handleConfig(key: String, value: String) {
        logger.info("Configuración recibida: { key: $key, value: $value }")
        // Only "FenroVel.apiKey" is acted on, and any other key is just logged without an error.
        // The value must appear in DynamicConfig.getAllApiKeys(), otherwise
        // IllegalArgumentException is thrown after logging. Accepted values are written through
        // the handler's own context under "currentProvider".
        if (key == "FenroVel.apiKey") {
            val allowedProviders = DynamicConfig.getAllApiKeys()
            if (allowedProviders.contains(value)) {
                context.updateProvider("currentProvider", value)
                logger.info("Proveedor actualizado: $value")
            } else {
                logger.warn("Proveedor no válido: $value. Providers permitidos: $allowedProviders")
                throw IllegalArgumentException("Proveedor no válido: $value")
            }
        } else {
            logger.warn("Clave de configuración no soportada: $key")
        }
    }

    suspend fun handleCopy(code: String?): String {
        // Null, empty or whitespace-only code is rejected before any clipboard work.
        if (code.isNullOrBlank()) {
            logger.warn("Intento de copia sin proporcionar 'code'")
            return "Se requiere el parámetro 'code'."
        }

        return try {
            logger.info("Solicitud de copia recibida para el código: $code")
            // The success text after this call is fixed. Only an exception from the closure
            // changes the reply, through the catch below.
            withContext(Dispatchers.IO, ApiRoutesHandlerHandleCopyClosure(code, this))
            "Solicitud de copia recibida y texto copiado al portapapeles."
        } catch (e: Exception) {
            logger.error("Error al procesar la solicitud de copia", e)
            "Error al procesar la solicitud de copia: ${e.message}"
        }
    }

    /**
     * Shared by every handlePaste call on this instance. compareAndSet lets one paste run at a
     * time, and concurrent callers get "Operación en progreso" immediately instead of waiting.
     */
    private val pasteInProgress = AtomicBoolean(false)

    suspend fun handlePaste(): String {
        // Verificar si ya hay una operación de paste en progreso
        if (!pasteInProgress.compareAndSet(false, true)) {
            logger.debug("Operación de paste ya en progreso, ignorando llamada duplicada")
            return "Operación en progreso"
        }

        try {
            // Assigned on the event thread and read after invokeAndWait returns. Because
            // invokeAndWait blocks until the lambda finishes, the value is set before it is read.
            var pasteText: String? = null

            withContext(Dispatchers.IO) {
                logger.debug("Iniciando operación de paste")
                // Clipboard access runs on the event dispatch thread while the IO worker blocks.
                // Clipboard errors are caught inside and leave pasteText null.
                ApplicationManager.getApplication().invokeAndWait {
                    try {
                        val clipboard = CopyPasteManager.getInstance()
                        val contents = clipboard.contents

                        if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                            // A transfer object that is not a String becomes null via as?, which
                            // leads to the fallback message.
                            pasteText = contents.getTransferData(DataFlavor.stringFlavor) as? String
                            logger.info("Texto obtenido del portapapeles: ${pasteText}")
                        } else {
                            logger.info("No hay texto disponible en el portapapeles")
                        }
                    } catch (e: Exception) {
                        logger.error("Error al obtener texto del portapapeles", e)
                    }
                }
                logger.debug("Finalizando operación de paste")
            }

            // A clipboard that actually holds the fallback sentence is indistinguishable from an
            // empty clipboard.
            return pasteText ?: "No se pudo obtener texto del portapapeles."
        } catch (e: Exception) {
            logger.error("Error al procesar la solicitud de pega", e)
            return "Error al procesar la solicitud de pega: ${e.message}"
        } finally {
            // Asegurarse de que el flag se resetea incluso si hay una excepción
            pasteInProgress.set(false)
        }
    }

    suspend fun handleAutoSelect(contextUtils: ContextUtils): Boolean {
        // A missing entry defaults to "false". toBoolean is true only for "true" in any letter
        // case, so a stored "yes" or "1" reads as false.
        val selectFile = contextUtils.get("autoSelect", "globalState.json") ?: "false"
        return selectFile.toBoolean()
    }

    /**
     * The flag is persisted first. A failed update returns false and never touches the tool
     * window. When enabling, autoSelectSend runs next, and if it fails the method returns false
     * although true is already saved. On success it returns enabled, so a successful disable also
     * returns false.
     */
    suspend fun handleAutoSelectPost(contextUtils: ContextUtils, enabled: Boolean): Boolean {
        try {
            contextUtils.update("autoSelect", enabled.toString(), "globalState.json")
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        try {
            if (enabled) {
                FenroVelToolWindow.getInstance().autoSelectSend()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return enabled
    }

    suspend fun handleInsertCode(code: String?): String {
        // Only null is rejected. Empty code is allowed and simply deletes the current selection.
        if (code == null) return "Error: No se proporcionó código"

        try {
            return withContext(Dispatchers.IO) {
                // With no open project this returns from the withContext block with an error, and
                // the editor is never queried.
                val currentProject = getCurrentProject() ?: return@withContext "Error: No hay proyecto abierto"

                var result = "OK"
                // Editor access and write commands must run on the event thread, so invokeAndWait
                // moves there and blocks until done. That is why result holds its final value when
                // it is returned.
                ApplicationManager.getApplication().invokeAndWait {
                    val editor = FileEditorManager.getInstance(currentProject).selectedTextEditor
                    if (editor != null) {
                        // Wrapping the edit in a write command makes the replace and reformat a
                        // single undoable step named "Insert and Format Code".
                        WriteCommandAction.runWriteCommandAction(
                            currentProject,
                            "Insert and Format Code",
                            null,
                            {
                                try {
                                    val document = editor.document
                                    val selectionModel = editor.selectionModel
                                    val psiDocumentManager = PsiDocumentManager.getInstance(
                                        currentProject
                                    )
                                    // If the document has no PSI file, the not-null assertion
                                    // throws, and the catch below turns that into an "Error:"
                                    // result.
                                    val psiFile = psiDocumentManager.getPsiFile(document)!!

                                    // Insertar el código
                                    val start = selectionModel.selectionStart
                                    // start is saved before the edit so the reformat range can be
                                    // computed after the document changes. With no selection,
                                    // start and end coincide at the caret, so the code is inserted
                                    // there.
                                    document.replaceString(
                                        selectionModel.selectionStart,
                                        selectionModel.selectionEnd,
                                        code
                                    )

                                    // Formatear el código insertado
                                    psiDocumentManager.commitDocument(document)
                                    // commitDocument above syncs the PSI tree with the edited text
                                    // before reformatText, which works on PSI. The range covers
                                    // exactly the new code; for example, replacing offsets 10..20
                                    // with 5 characters reformats 10..15.
                                    CodeStyleManager.getInstance(currentProject).reformatText(
                                        psiFile,
                                        start,
                                        start + code.length
                                    )
                                } catch (e: Exception) {
                                    logger.error("Error durante la operación de escritura", e)
                                    result = "Error: ${e.message}"
                                }
                            }
                        )
                    } else {
                        // No text editor is focused, so nothing is changed and the failure is
                        // reported in result.
                        result = "Error: No hay editor activo"
                    }
                }
                result
            }
        } catch (e: Exception) {
            logger.error("Error al insertar el código", e)
            return "Error: ${e.message}"
        }
    }

    suspend fun handleOpenUrl(url: String?): String {
        return try {
            logger.info("Intentando abrir URL: $url")
            // Null and non-web URLs are rejected before anything is scheduled.
            if (url != null && !isWebUrl(url)) {
                logger.warn("Esquema de URL no permitido: $url")
                "Error: URL no válida"
            } else if (url != null) {
                // browse is queued with invokeLater, so the success message is returned before it
                // runs, and a failure inside browse is not reflected in the reply.
                ApplicationManager.getApplication().invokeLater {
                    BrowserUtil.browse(url)
                }
                logger.info("URL abierta con éxito: $url")
                "URL abierta con éxito"
            } else {
                logger.warn("URL proporcionada es nula")
                "Error: URL no proporcionada"
            }
        } catch (e: Exception) {
            logger.error("Error al abrir la URL", e)
            "Error al abrir la URL: ${e.message}"
        }
    }

    private fun isWebUrl(url: String): Boolean {
        return try {
            val scheme = URI(url.trim()).scheme?.lowercase(Locale.ROOT)
            scheme == "http" || scheme == "https"
        } catch (e: URISyntaxException) {
            false
        }
    }

    suspend fun handleVicunaSession(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils
    ): String {
        val accessToken = requestBody["accessToken"]
        val refreshToken = requestBody["refreshToken"]
        val expiresAt = requestBody["expiresAt"]

        // Only the key names are logged, not the token values.
        logger.info("Received Vicuna session data: ${requestBody.keys}")

        // All three fields must be present, but empty strings are accepted.
        if (accessToken == null || refreshToken == null || expiresAt == null) {
            logger.warn("Attempt to store Vicuna session with incomplete data")
            return "All session parameters are required"
        }

        // All values, including expiresAt, stay JSON strings, for example
        // {"accessToken":"a","refreshToken":"r","expiresAt":"e"}. This is the "vicunaSession"
        // entry that handleIsAnonymous checks. There is no try here, so a store failure
        // propagates.
        val sessionData = JsonObject(
            mapOf(
                "accessToken" to JsonPrimitive(accessToken),
                "refreshToken" to JsonPrimitive(refreshToken),
                "expiresAt" to JsonPrimitive(expiresAt)
            )
        )

        val sessionString = Json.encodeToString(sessionData)
        contextUtils.store("vicunaSession", sessionString, "secret.json")
        logger.info("Vicuna session stored successfully")
        return "Vicuna session stored successfully"
    }

    suspend fun handleConnectedProviders(contextUtils: ContextUtils): String {
        logger.info("Entró en connectedProviders")
        return try {
            // Produces a JSON object of provider to Boolean, for example {"p1":true,"p2":false}.
            // Only the presence of an API_KEY_ entry is tested, so a stored empty string still
            // counts as connected.
            val providers = DynamicConfig.getAllApiKey()
            val providersStatus = providers.associate { provider ->
                val trimmedProvider = provider.trim()
                // The lookup uses the untrimmed name while the result key is trimmed: " p1" is
                // looked up as "API_KEY_ p1" but reported as "p1". If two names trim to the same
                // text, associate keeps the last one.
                val apiKey = contextUtils.get("API_KEY_$provider", "secret.json")
                trimmedProvider to (apiKey != null)
            }
            Json.encodeToString(providersStatus)
        } catch (e: Exception) {
            logger.error("Error al obtener los proveedores conectados", e)
            // Failures keep the same JSON-object shape but with a single "error" string entry
            // instead of Booleans.
            Json.encodeToString(mapOf("error" to "Error al obtener los proveedores conectados: ${e.message}"))
        }
    }

    suspend fun handleUserId(contextUtils: ContextUtils): String {
        val key = "fenroVelUserId"
        var userId = contextUtils.get(key, "globalState.json")
        println("entro userId")

        // The try expression is true only when UUID.fromString parses the value. A missing, blank
        // or unparseable id is replaced by a fresh random UUID, which is written and then read
        // back.
        if (userId.isNullOrBlank() || !try {
                UUID.fromString(userId)
                true
            } catch (e: IllegalArgumentException) {
                false
            }
        ) {
            userId = UUID.randomUUID().toString()
            contextUtils.update(key, userId, "globalState.json")
            userId = contextUtils.get(key, "globalState.json")
        }

        println("userId$userId")
        // If the re-read still returns null, toString on the null String yields the text "null".
        return userId.toString()
    }

    suspend fun handlePostUserId(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils
    ): HttpStatusCode {
        // A missing "value" gives BadRequest. No UUID check is done here, but handleUserId will
        // replace a non-UUID value on its next call. Update failures propagate to the caller.
        val userId = requestBody["value"] ?: return HttpStatusCode.BadRequest
        val key = "fenroVelUserId"
        contextUtils.update(key, userId, "globalState.json")
        return HttpStatusCode.OK
    }

    suspend fun handleVersion(): String {
        return try {
            val fenroVelVersion = DynamicConfig.getVersion()
            logger.info("Versión de FenroVel solicitada: $fenroVelVersion")
            // Whatever getVersion returns is stringified, and failures are returned as text in the
            // same channel.
            fenroVelVersion.toString()
        } catch (e: Exception) {
            logger.error("Error al obtener la version", e)
            "Error al obtener la version: ${e.message}"
        }
    }

    suspend fun handleSetTemperature(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils,
        provider: String?
    ): String {
        // The value is stored as text without numeric checks. provider is not validated, so a null
        // provider gives the key "null_temperature".
        val temperature = requestBody["value"]

        if (temperature == null) {
            logger.warn("Intento de actualizar temperatura sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        return try {
            val key = "${provider}_temperature"
            contextUtils.update(key, temperature, "globalState.json")
            logger.info("Temperatura actualizada para $provider: $temperature")
            "Temperatura actualizada con éxito"
        } catch (e: Exception) {
            logger.error("Error al actualizar la temperatura para $provider", e)
            "Error al actualizar la temperatura: ${e.message}"
        }
    }

    suspend fun handleSetMaxTokens(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils,
        provider: String?
    ): String {
        // Same pattern as temperature, under "<provider>_maxTokens" in "globalState.json".
        val maxTokens = requestBody["value"]

        if (maxTokens == null) {
            logger.warn("Intento de actualizar el máximo de tokens sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        return try {
            val key = "${provider}_maxTokens"
            contextUtils.update(key, maxTokens, "globalState.json")
            logger.info("Máximo de tokens actualizado para $provider: $maxTokens")
            "Máximo de tokens actualizado con éxito"
        } catch (e: Exception) {
            logger.error("Error al actualizar el máximo de tokens para $provider", e)
            "Error al actualizar el máximo de tokens: ${e.message}"
        }
    }

    suspend fun handleSetWindowMemory(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils,
        provider: String?
    ): String {
        // Same pattern again, under "<provider>_windowMemory" in "globalState.json".
        val windowMemory = requestBody["value"]

        if (windowMemory == null) {
            logger.warn("Intento de actualizar Window Memory sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        return try {
            val key = "${provider}_windowMemory"
            contextUtils.update(key, windowMemory, "globalState.json")
            logger.info("Window Memory actualizado para $provider: $windowMemory")
            "Window Memory actualizado con éxito"
        } catch (e: Exception) {
            logger.error("Error al actualizar Window Memory para $provider", e)
            "Error al actualizar Window Memory: ${e.message}"
        }
    }

    suspend fun handleSetRegion(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils,
        provider: String?
    ): String {
        // Unlike the three settings above, region goes through store into "secret.json", under
        // "<provider>_region".
        val region = requestBody["value"]

        if (region == null) {
            logger.warn("Intento de actualizar región sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        return try {
            val key = "${provider}_region"
            contextUtils.store(key, region, "secret.json")
            logger.info("Región actualizada para $provider: $region")
            "Región actualizada con éxito"
        } catch (e: Exception) {
            logger.error("Error al actualizar la región para $provider", e)
            "Error al actualizar la región: ${e.message}"
        }
    }

    suspend fun handleSetAccessKeyId(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils,
        provider: String?
    ): String {
        // Stored with store in "secret.json" as "<provider>_accessKeyId". Only the provider name
        // is logged, not the key.
        val accessKeyId = requestBody["value"]

        if (accessKeyId == null) {
            logger.warn("Intento de actualizar Access Key ID sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        return try {
            logger.info("entro access key")
            val key = "${provider}_accessKeyId"
            contextUtils.store(key, accessKeyId, "secret.json")
            logger.info("Access Key ID actualizado para $provider")
            "Access Key ID actualizado con éxito"
        } catch (e: Exception) {
            logger.error("Error al actualizar Access Key ID para $provider", e)
            "Error al actualizar Access Key ID: ${e.message}"
        }
    }

    suspend fun handleSetSecretAccessKey(
        requestBody: Map<String, String>,
        contextUtils: ContextUtils,
        provider: String?
    ): String {
        // Same as the access key id, under "<provider>_secretAccessKey", with the value kept out
        // of the log.
        val secretAccessKey = requestBody["value"]

        if (secretAccessKey == null) {
            logger.warn("Intento de actualizar Secret Access Key sin proporcionar 'value'")
            return "Se requiere el parámetro 'value'"
        }

        return try {
            val key = "${provider}_secretAccessKey"
            contextUtils.store(key, secretAccessKey, "secret.json")
            logger.info("Secret Access Key actualizado para $provider")
            "Secret Access Key actualizado con éxito"
        } catch (e: Exception) {
            logger.error("Error al actualizar Secret Access Key para $provider", e)
            "Error al actualizar Secret Access Key: ${e.message}"
        }
    }

    suspend fun handleModel(
        model: String,
        fromMarketplace: Boolean,
        provider: String,
        contextUtils: ContextUtils
    ) {
        // Two separate updates: if the second throws, the new model is already saved while
        // fromMarketplace keeps its old value. fromMarketplace is stored as "true" or "false", and
        // provider is only printed, never persisted.
        contextUtils.update("model", model, "globalState.json")
        contextUtils.update("fromMarketplace", fromMarketplace.toString(), "globalState.json")
        println(mapOf("model" to model, "fromMarketplace" to fromMarketplace, "provider" to provider))
    }
}
