/*
 * Checks ContextUtils against its files in the .fenrovel folder under user.home. A secret stored
 * by one instance must be read back by a new one and never appear in plain text on disk. When a
 * fresh instance loads, a damaged file and missing fields must be repaired.
 */
package unnamed

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

// user.home is target/test-home (pom.xml), so these files are the tests' own
class ContextUtilsTest {
    private val folder = File(System.getProperty("user.home"), ".fenrovel")

    @Test
    fun `a stored secret is kept obfuscated and read back by a fresh ContextUtils`() = runBlocking {
        ContextUtils().store("API_KEY_Judini", "sk-judini", "secret.json")

        assertEquals("sk-judini", ContextUtils().get("API_KEY_Judini", "secret.json"))
        assertFalse(File(folder, "secret.json").readText().contains("sk-judini"))
    }

    @Test
    fun `a damaged file is rebuilt and missing fields are filled`() = runBlocking {
        File(folder, "secret.json").writeText("{ damaged")
        ContextUtils().store("lastFullText", "text", "globalState.json")
        ContextUtils().delete("autoSelect", "globalState.json")

        val fresh = ContextUtils()

        // The unreadable secret.json is replaced by one holding only vicunaSession set to an empty
        // string, and written back with the warning header.
        assertEquals(mapOf("vicunaSession" to ""), fresh.getAll("secret.json"))
        assertTrue(File(folder, "secret.json").readText().startsWith("// WARNING: DO NOT MODIFY"))
        // The deleted autoSelect reads as an empty string, while the field that was stored keeps
        // its value.
        assertEquals("", fresh.get("autoSelect", "globalState.json"))
        assertEquals("text", fresh.get("lastFullText", "globalState.json"))
    }
}
