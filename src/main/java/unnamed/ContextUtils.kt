/*
 * Keeps two string maps, secrets and global state, in files under a hidden folder in the user's
 * home directory, and offers suspend methods to read, store and delete single keys in either one.
 * Building a ContextUtils blocks the calling thread while initialize creates the folder and files,
 * resets any file that fails the header-and-decode check to its default map, and then adds any
 * default keys that are missing, with empty values. The public methods pick a map by the type
 * strings "secret.json" and "globalState.json", and their writes pass through saveSecrets or
 * saveGlobalState, which save the file and then emit a ContextEvent.
 */
package unnamed

import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * verifyFileIntegrity(content) needs stored text to start with exactly this string and to have
 * more after it, so changing it makes every existing file fail the check and be reset to defaults
 * on the next start.
 */
private const val HEADER =
    "// WARNING: DO NOT MODIFY THIS FILE MANUALLY. This file is managed by FenroVel and any manual changes may cause unexpected behavior."

class ContextUtils {
    // Declared first: createAppFolder() logs while appFolder is being initialized
    internal val logger: Logger = LoggerFactory.getLogger(ContextUtils::class.java)
    /**
     * Built by createAppFolder during construction; logger must already be set at that point,
     * which the declaration order ensures.
     */
    private val appFolder: File = createAppFolder()
    private val secretsFile = File(appFolder, "secret.json")
    private val globalStateFile = File(appFolder, "globalState.json")
    /**
     * Created with no replay and no buffer, so emit suspends until every current subscriber has
     * taken the event, and with no subscribers the event is dropped.
     */
    private val _events = MutableSharedFlow<ContextEvent>()
    /**
     * verifyFileIntegrity uses this to parse decrypted text as a Map<String, String>.
     */
    internal val json = Json(builderAction = ContextUtilsJsonClosure)

    /**
     * Property initializers and init blocks run in source order, so this block must stay below the
     * file fields and json; runBlocking keeps the constructor from returning until initialize
     * finishes, and an exception from it escapes the constructor.
     */
    init {
        runBlocking {
            initialize()
        }
    }

    object GlobalState {
        const val CURRENT_PROVIDER_KEY = "currentProvider"
        const val DEFAULT_PROVIDER_KEY = "defaultProvider"
        const val FENROVEL_USER_ID = "fenroVelUserId"

        const val AUTO_SELECT = "autoSelect"
        const val MODEL = "model"
        const val FROM_MARKET_PLACE = "fromMarketplace"

        /**
         * Returns a new map each call; its key set is also the list of required keys that
         * verifyFileIntegrity() adds back when missing.
         */
        fun createInitialGlobalState(): Map<String, String> {
            return mapOf(
                CURRENT_PROVIDER_KEY to "",
                DEFAULT_PROVIDER_KEY to "FenroVel Plus Beta",
                FENROVEL_USER_ID to "",
                AUTO_SELECT to "false",
                MODEL to "",
                FROM_MARKET_PLACE to ""
            )
        }
    }

    object SecretState {
        fun createInitialSecret(): Map<String, String> {
            return mapOf(
                "vicunaSession" to ""
            )
        }
    }

    /**
     * Runs on Dispatchers.IO in this order: make sure the folder exists, create or reset each
     * file, add missing keys, then log the values.
     */
    private suspend fun initialize() {
        withContext(Dispatchers.IO) {
            try {
                logger.info("Iniciando inicialización...")
                logger.info("Carpeta de la aplicación: ${appFolder.absolutePath}")
                
                if (!appFolder.exists()) {
                    val created = appFolder.mkdirs()
                    logger.info("Carpeta creada: $created en ${appFolder.absolutePath}")
                } else {
                    logger.info("Carpeta ya existe")
                }
                
                logger.info("Verificando archivo secrets: ${secretsFile.absolutePath}")
                if (!secretsFile.exists()) {
                    logger.info("Archivo secrets.json no existe, creando...")
                    saveEncryptedFile(secretsFile, SecretState.createInitialSecret())
                    logger.info("Archivo secret.json inicializado")
                } else {
                    logger.info("Archivo secrets.json ya existe")
                    // A file that fails the check is overwritten with the default map, so any
                    // values it held are lost.
                    if (!verifyFileIntegrity(secretsFile.readText())) {
                        logger.warn("Archivo secrets.json corrupto, reinicializando...")
                        saveEncryptedFile(secretsFile, SecretState.createInitialSecret())
                    }
                }
                
                logger.info("Verificando archivo global state: ${globalStateFile.absolutePath}")
                if (!globalStateFile.exists()) {
                    logger.info("Archivo globalState.json no existe, creando...")
                    saveEncryptedFile(globalStateFile, GlobalState.createInitialGlobalState())
                    logger.info("Archivo globalState.json inicializado")
                } else {
                    logger.info("Archivo globalState.json ya existe")
                    if (!verifyFileIntegrity(globalStateFile.readText())) {
                        logger.warn("Archivo globalState.json corrupto, reinicializando...")
                        saveEncryptedFile(globalStateFile, GlobalState.createInitialGlobalState())
                    }
                }
                
                // Runs after both files exist, so loading them here reads the files this method
                // just wrote or checked.
                verifyFileIntegrity()
                logger.info("Inicialización completada")
                
                printCurrentValues()
            } catch (e: Exception) {
                logger.error("Error durante la inicialización", e)
                // Rethrown after logging, so the runBlocking in init passes the failure to the
                // constructor's caller.
                throw e
            }
        }
    }

    /**
     * Returns the folder even when mkdirs fails; initialize checks for it again and logs the
     * mkdirs result.
     */
    private fun createAppFolder(): File {
        val userHome = System.getProperty("user.home")
        val appFolderPath = File(userHome, ".fenrovel")
        if (!appFolderPath.exists()) {
            appFolderPath.mkdirs()
            logger.info("Carpeta de la aplicación creada en: ${appFolderPath.absolutePath}")
        }
        return appFolderPath
    }

    suspend fun printCurrentValues() {
        logger.info("=== CURRENT VALUES ===")
        logger.info("Secrets file location: ${secretsFile.absolutePath}")
        logger.info("Global state file location: ${globalStateFile.absolutePath}")

        logger.info("\nSecrets content:")
        // Secret values are never written to the log
        loadSecrets().forEach { (key, _) ->
            logger.info("$key: ****")
        }

        logger.info("\nGlobal State content:")
        loadGlobalState().forEach { (key, value) ->
            logger.info("$key: $value")
        }
        logger.info("===================")
    }

    // Prefixes a timestamp, XORs every char with the key hash and Base64-encodes the result
    internal fun encrypt(data: String): String {
        return try {
            val key = "code.GPT.encryption.2024".hashCode()
            // The timestamp prefix means the same data encrypts to a different string on each
            // call.
            val timestamp = System.currentTimeMillis()
            val dataWithKey = "$timestamp:$data"
            val encryptedData = dataWithKey.map { 
                (it.toInt() xor key).toChar()
            }.joinToString("")
            Base64.getEncoder().encodeToString(encryptedData.toByteArray())
        } catch (e: Exception) {
            logger.error("Error durante la encriptación", e)
            // On any exception the input is returned as it was, not encrypted.
            data
        }
    }

    // Reverses encrypt() and strips the timestamp prefix when present
    internal fun decrypt(data: String): String {
        return try {
            val key = "code.GPT.encryption.2024".hashCode()
            // String(ByteArray) decodes with the platform default charset, while encrypt encodes
            // with toByteArray, which uses UTF-8.
            val decoded = String(Base64.getDecoder().decode(data))
            val decrypted = decoded.map { 
                (it.toInt() xor key).toChar()
            }.joinToString("")
            
            // With limit 2 only the first colon splits: "1700000000000:a:b" gives "a:b", and text
            // with no colon is returned whole.
            val parts = decrypted.split(":", limit = 2)
            if (parts.size == 2) {
                parts[1]
            } else {
                decrypted
            }
        } catch (e: Exception) {
            logger.error("Error durante la desencriptación", e)
            // Returning the input on failure leaves the decision to the JSON parse in
            // verifyFileIntegrity(content), which then usually fails.
            data
        }
    }

    private suspend fun saveEncryptedFile(file: File, data: Map<String, String>) {
        withContext(Dispatchers.IO, ContextUtilsSaveEncryptedFileClosure(file, this, data))
    }

    internal suspend fun loadEncryptedFile(file: File): Map<String, String> {
        return withContext(Dispatchers.IO, ContextUtilsLoadEncryptedFileClosure(file, this))
    }

    /**
     * The when compares File objects by path, so only these two exact files get defaults; any
     * other file is saved with an empty map.
     */
    internal suspend fun createInitialFile(file: File): Map<String, String> {
        val initialState = when (file) {
            secretsFile -> SecretState.createInitialSecret()
            globalStateFile -> GlobalState.createInitialGlobalState()
            else -> emptyMap()
        }
        saveEncryptedFile(file, initialState)
        return initialState
    }

    /**
     * For example, content equal to HEADER alone, or content lacking the prefix, returns false
     * before any decryption is tried.
     */
    internal fun verifyFileIntegrity(content: String): Boolean {
        if (!content.startsWith(HEADER) || content.length <= HEADER.length) return false
        
        try {
            // substringAfter splits at the first HEADER occurrence, and trim drops the whitespace
            // or newline between header and payload.
            val encryptedContent = content.substringAfter(HEADER).trim()
            val decrypted = decrypt(encryptedContent)
            // The parsed map is thrown away; the check passes only if decrypt's output is valid
            // JSON for a string map.
            json.decodeFromString<Map<String, String>>(decrypted)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    internal suspend fun loadSecrets(): Map<String, String> {
        return loadEncryptedFile(secretsFile)
    }

    internal suspend fun loadGlobalState(): Map<String, String> {
        return loadEncryptedFile(globalStateFile)
    }

    /**
     * The event is emitted only after the save returns, and emit may suspend this call while
     * subscribers collect.
     */
    internal suspend fun saveSecrets(secrets: Map<String, String>) {
        withContext(Dispatchers.IO) {
            saveEncryptedFile(secretsFile, secrets)
            _events.emit(ContextEvent("secret.json", secrets))
        }
    }

    internal suspend fun saveGlobalState(globalState: Map<String, String>) {
        withContext(Dispatchers.IO) {
            saveEncryptedFile(globalStateFile, globalState)
            _events.emit(ContextEvent("globalState.json", globalState))
        }
    }

    /**
     * Repairs maps that parse but lack required keys, for example a global state saved before a
     * key was added to the defaults.
     */
    private suspend fun verifyFileIntegrity() {
        val secrets = loadSecrets()
        val globalState = loadGlobalState()

        val requiredSecretFields = SecretState.createInitialSecret().keys
        val requiredGlobalFields = GlobalState.createInitialGlobalState().keys

        // Set difference: required keys {a, b} minus present keys {a} leaves {b}.
        val missingSecretFields = requiredSecretFields - secrets.keys
        val missingGlobalFields = requiredGlobalFields - globalState.keys

        if (missingSecretFields.isNotEmpty()) {
            // Missing keys get "" instead of their default value, so a missing defaultProvider
            // comes back empty rather than with its initial name.
            val updatedSecrets = secrets.toMutableMap().apply {
                missingSecretFields.forEach { field ->
                    this[field] = ""
                }
            }
            // Goes through saveSecrets, so the repair also emits a ContextEvent.
            saveSecrets(updatedSecrets)
        }

        if (missingGlobalFields.isNotEmpty()) {
            val updatedGlobalState = globalState.toMutableMap().apply {
                missingGlobalFields.forEach { field ->
                    this[field] = ""
                }
            }
            saveGlobalState(updatedGlobalState)
        }
    }

    /**
     * Each call reloads the whole map, sets one key and rewrites the whole file; an unknown type
     * throws before any file is read.
     */
    suspend fun store(key: String, value: String, type: String) {
        when (type) {
            "secret.json" -> {
                val secrets = loadSecrets().toMutableMap()
                secrets[key] = value
                saveSecrets(secrets)
            }
            "globalState.json" -> {
                val globalState = loadGlobalState().toMutableMap()
                globalState[key] = value
                saveGlobalState(globalState)
            }
            else -> throw IllegalArgumentException("Invalid type")
        }
    }

    /**
     * Behaves exactly like store; a key that does not exist yet is added.
     */
    suspend fun update(key: String, value: String, type: String) {
        store(key, value, type)
    }

    /**
     * Removing a key that is absent still rewrites the file and emits an event.
     */
    suspend fun delete(key: String, type: String) {
        when (type) {
            "secret.json" -> {
                val secrets = loadSecrets().toMutableMap()
                secrets.remove(key)
                saveSecrets(secrets)
            }
            "globalState.json" -> {
                val globalState = loadGlobalState().toMutableMap()
                globalState.remove(key)
                saveGlobalState(globalState)
            }
            else -> throw IllegalArgumentException("Invalid type")
        }
    }

    /**
     * Returns null when the key is absent and "" when it is stored empty.
     */
    suspend fun get(key: String, type: String): String? {
        return when (type) {
            "secret.json" -> loadSecrets()[key]
            "globalState.json" -> loadGlobalState()[key]
            else -> throw IllegalArgumentException("Invalid type")
        }
    }

    suspend fun getAll(type: String): Map<String, String> {
        return when (type) {
            "secret.json" -> loadSecrets()
            "globalState.json" -> loadGlobalState()
            else -> throw IllegalArgumentException("Invalid type")
        }
    }

    /**
     * The current provider wins only when non-empty; otherwise the default key is returned, and
     * the literal fallback is used only when that key is missing entirely, so a stored "" default
     * returns "".
     */
    suspend fun getProvider(): String {
        val currentProvider = get(GlobalState.CURRENT_PROVIDER_KEY, "globalState.json") ?: ""
        if (currentProvider.isNotEmpty()) {
            logger.info("Usando proveedor actual: $currentProvider")
            return currentProvider
        }

        val defaultProvider = get(GlobalState.DEFAULT_PROVIDER_KEY, "globalState.json") ?: "openai"
        logger.info("Usando proveedor por defecto: $defaultProvider")
        return defaultProvider
    }

    /**
     * Any global state key can be written through this, not only the provider keys.
     */
    suspend fun updateProvider(key: String, value: String) {
        update(key, value, "globalState.json")
    }
}
