package unnamed

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DynamicConfig {
    private lateinit var config: Config // Referencia a la configuración cargada
    private val logger: Logger = LoggerFactory.getLogger(DynamicConfig::class.java)

    /**
     * Función pública para inicializar la configuración.
     * Evita cargar el archivo de configuración más de una vez.
     */
    fun init() {
        if (!::config.isInitialized) {
            loadConfig()
        } else {
            logger.info("Configuración ya estaba cargada previamente.")
        }
    }

    /**
     * Cargar el archivo de configuración.
     */
    private fun loadConfig() {
        val inputStream = this::class.java.classLoader.getResourceAsStream("application.conf")
        if (inputStream == null) {
            logger.warn("No se pudo encontrar el archivo application.conf")
            // config stays uninitialized, so each later init() retries the load and reads fall
            // back to defaults or an empty list.
            return
        }

        // Parsed only, with no resolve() and no fallback merge, so substitutions stay unexpanded.
        config = inputStream.reader().use { ConfigFactory.parseReader(it) }
        logger.debug("Configuración cargada exitosamente")
    }

    private fun getString(key: String, defaultValue: String? = null): String? {
        return try {
            // Verificar si la configuración está inicializada
            if (!::config.isInitialized) {
                init() // Intentar cargar la configuración
            }
            // Obtener el valor si la clave existe
            if (config.hasPath(key)) {
                val value = config.getString(key)
                println("Valor obtenido para '$key': $value") // Log para depuración
                value
            } else {
                println("ADVERTENCIA: La clave '$key' no existe en la configuración.")
                defaultValue
            }
        } catch (e: Exception) {
            println("Error al obtener el valor para la clave '$key': ${e.message}")
            e.printStackTrace() // Log para depuración
            defaultValue
        }
    }

    fun getAllApiKey(): List<String> {
        return try {
            if (!::config.isInitialized) {
                init() // Intentar cargar la configuración
            }

            // Obtener la lista de providers si la clave existe
            if (config.hasPath("FenroVel.apiKey.enum")) {
                config.getStringList("FenroVel.apiKey.enum")
            } else {
                logger.warn("La clave 'FenroVel.apiKey.enum' no existe en la configuración.")
                emptyList()
            }
        } catch (e: Exception) {
            logger.error("Error al obtener los providers: ${e.message}")
            emptyList()
        }
    }

    fun getQueryLanguage(): String? {
        return getString("FenroVel.query.language.default")
    }

    fun getAllApiKeys():List<String>{
        return getAllApiKey()
    }

    fun getVersion(): String?{
        return getString("FenroVel.version")
    }
}
